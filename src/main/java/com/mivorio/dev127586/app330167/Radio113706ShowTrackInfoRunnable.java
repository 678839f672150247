/*
 * Runs on a Radio113706 in this order: remove dialog 3, clear the track info, then call
 * updateNowPlaying. Here updateNowPlaying runs before the fields are filled from the item and
 * before showingTrackInfo is set to true.
 */
package com.mivorio.dev127586.app330167;

/**
 * Shows dialog 2 using only the item's title and description, with the other fields empty.
 */
final class Radio113706ShowTrackInfoRunnable implements Runnable {
	Radio113706ShowTrackInfoRunnable(Radio113706 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.updateNowPlaying();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views are refreshed only after all six fields are assigned, and dialog 2 is shown last.
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	private final Radio113706 radio;
	private final AudioItem item;
}
