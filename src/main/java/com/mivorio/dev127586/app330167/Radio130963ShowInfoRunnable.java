package com.mivorio.dev127586.app330167;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the callback, it calls
 * prepareTrackInfo before setting showingTrackInfo.
 */
final class Radio130963ShowInfoRunnable implements Runnable {
	final Radio130963 radio;
	final AudioItem item;
	Radio130963ShowInfoRunnable(Radio130963 radio, AudioItem item) {
		this.radio = radio; this.item = item;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoUi();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
