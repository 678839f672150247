/*
 * Handles the track-info result for one AudioItem: it dismisses dialog 3, clears and refills the
 * activity's track-info fields, using empty strings for artist, album and year when the result is
 * null, then refreshes the views and now-playing state and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio113706TrackInfoListener implements InfoCallback {
	final AudioItem item;
	
	Radio113706TrackInfoListener(Radio113706 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {					
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";			
		}
		
		radio.trackInfoShoutcast = "";					
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateNowPlaying();
		radio.showDialog(2);
	}
	
	private final Radio113706 radio;
}
