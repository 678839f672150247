/*
 * Runnable that removes dialog 3, then clears and prepares the track info fields and fills in only
 * the item's title and description, with the artist, album, year and Shoutcast fields left empty.
 * It then refreshes the display, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev127586.app330167;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class Radio156013TrackInfoFallback implements Runnable {

	final Radio156013 radio;
	final AudioItem item;
	
	Radio156013TrackInfoFallback(final Radio156013 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	} 
}
