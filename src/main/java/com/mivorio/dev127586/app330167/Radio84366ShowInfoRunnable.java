/*
 * Shows dialog 2 on Radio84366 for an item with no tags, with the title and description from the
 * item and all other fields empty.
 */
package com.mivorio.dev127586.app330167;

final class Radio84366ShowInfoRunnable implements Runnable {
	Radio84366ShowInfoRunnable(Radio84366 activity, AudioItem audioItem) {
		this.radio = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		// prepareTrackDialog runs here before the fields are filled, whereas the callback runs it
		// after them.
		this.radio.prepareTrackDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoView();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	final Radio84366 radio;
	final AudioItem item;
}
