/*
 * Shows dialog 2 with only the item's title and description, setting the artist, album, year and
 * shoutcast fields to empty strings. It first closes dialog 3 and cancels its delayed removal.
 */
package com.mivorio.dev127586.app330167;

final class Radio130962ShowInfoRunnable implements Runnable {

	private final AudioItem item;
	private final Radio130962 radio;
	
	Radio130962ShowInfoRunnable(Radio130962 rad, AudioItem currentItem) {
		radio = rad;
		item = currentItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelDelayedRemoveDialog();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoMedia();
		radio.showingTrackInfo = true;
		radio.showDialog(2);		
	}

}
