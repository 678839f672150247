package com.mivorio.dev127586.app330167;

final class Radio91752InfoCallback implements InfoCallback {
	
	final Radio91752 radio;
	final AudioItem item;
	
	Radio91752InfoCallback(Radio91752 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(
				3);
		radio.resetTrackInfo();
		(radio).trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year instead of keeping the earlier values.
		if (trackInfo != null) {
			(radio).trackInfoArtist = trackInfo.artist;
			(radio).trackInfoYear = trackInfo.year;
			(radio).trackInfoAlbum = trackInfo.album;
		} else {
			(radio).trackInfoArtist = "";
			(radio).trackInfoYear = "";
			(radio).trackInfoAlbum = "";
		}
		(radio).trackInfoShoutcast = "";
		(radio).trackInfoDescription = item.description;
		radio.refreshTrackInfoView();
		(radio).showingTrackInfo = true;
		radio.prepareTrackDialog();
		// Shown last, after every nowPlaying field and showingTrackInfo are set.
		radio.showDialog(
				2);
	}
}
