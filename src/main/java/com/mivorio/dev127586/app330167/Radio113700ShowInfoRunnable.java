/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3
 * and resetting the radio's track info; artist, album, year and shoutcast are set empty.
 */
package com.mivorio.dev127586.app330167;

final class Radio113700ShowInfoRunnable implements Runnable {
	
	final AudioItem item;
	
	Radio113700ShowInfoRunnable(final Radio113700 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		// Here syncPlayerUi runs right after the reset, before showingTrackInfo is set.
		this.radio.syncPlayerUi();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Runs after every field is assigned, so the views show the new values; showingTrackInfo
		// is set only afterwards.
		this.radio.refreshTrackViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
	
	final Radio113700 radio;
}
