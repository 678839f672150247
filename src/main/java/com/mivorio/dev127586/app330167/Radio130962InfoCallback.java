/*
 * Turns a track-info lookup result into dialog 2. It closes dialog 3, cancels its delayed removal,
 * copies the title and description from the item into the radio's fields, and then prepares and
 * shows the dialog.
 */
package com.mivorio.dev127586.app330167;

final class Radio130962InfoCallback implements InfoCallback {

	private final Radio130962 radio;
	private final AudioItem item;
	
	Radio130962InfoCallback(Radio130962 rad, AudioItem it) {
		radio = rad;
		item = it;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelDelayedRemoveDialog();
		radio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// track do not appear in the dialog.
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoMedia();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);		
	}

}
