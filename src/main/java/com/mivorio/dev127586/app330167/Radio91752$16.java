package com.mivorio.dev127586.app330167;

final class Radio91752$16 implements InfoCallback {
	
	final Radio91752 radio;
	final AudioItem item;
	
	Radio91752$16(Radio91752 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(
				3);
		Radio91752.access$5200(radio);
		(radio).nowPlayingItemTitle = item.title;
		// A null trackInfo clears artist, title and album instead of keeping the earlier values.
		if (trackInfo != null) {
			(radio).nowPlayingArtist = trackInfo.artist;
			(radio).nowPlayingTitle = trackInfo.title;
			(radio).nowPlayingAlbum = trackInfo.album;
		} else {
			(radio).nowPlayingArtist = "";
			(radio).nowPlayingTitle = "";
			(radio).nowPlayingAlbum = "";
		}
		(radio).nowPlayingComment = "";
		(radio).nowPlayingUrl = item.url;
		Radio91752.access$5000(radio);
		(radio).nowPlayingShown = true;
		Radio91752.access$5400(radio);
		// Shown last, after every nowPlaying field and nowPlayingShown are set.
		radio.showDialog(
				2);
	}
}
