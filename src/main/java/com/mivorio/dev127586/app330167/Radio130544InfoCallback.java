/*
 * Fills the activity's track-info fields from a lookup result and then shows the track-info
 * dialog. Title and description always come from the AudioItem.
 */
package com.mivorio.dev127586.app330167;

final class Radio130544InfoCallback
	implements InfoCallback {

	Radio130544InfoCallback(Radio130544 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(Radio130544.DIALOG_GETTING_TRACK_INFO);
		radio.hideProgressIndicator();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if(trackInfo != null) {
    		radio.trackInfoArtist = trackInfo.artist;
    		radio.trackInfoAlbum = trackInfo.album;
    		radio.trackInfoYear = trackInfo.year;
		}
		else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.hideQueryResults();
		radio.showingTrackInfo = true;
		radio.setButtonsForTrackInfo();
		// Every field is set before the dialog is shown, so it opens with this item's values.
		radio.showDialog(Radio130544.DIALOG_TRACK_INFO);
	}
	
	final Radio130544 radio;
	final AudioItem item;
}
