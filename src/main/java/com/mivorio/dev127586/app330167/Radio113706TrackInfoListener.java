package com.mivorio.dev127586.app330167;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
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
		String title;
		
		title = item.title;
		radio.trackInfoTitle = title;
		
		// Without track info, artist, album and year are cleared so values from a previous item do
		// not show.
		if (trackInfo != null) {
			String info;
			
			info = trackInfo.artist;
			radio.trackInfoArtist = info;					

			info = trackInfo.album;
			radio.trackInfoAlbum = info;
			
			info = trackInfo.year;
			radio.trackInfoYear = info;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";			
		}
		
		radio.trackInfoShoutcast = "";					
		String info = item.description;
		radio.trackInfoDescription = info;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateNowPlaying();
		radio.showDialog(2);
	}
	
	private final Radio113706 radio;
}
