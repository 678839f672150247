/*
 * Shows the track-info dialog using only the AudioItem's title and description, with artist,
 * album, year and Shoutcast blank. It does the same work as Radio130544InfoCallback without a
 * lookup result.
 */
package com.mivorio.dev127586.app330167;

final class Radio130544ShowInfoRunnable
	implements Runnable {

	Radio130544ShowInfoRunnable(Radio130544 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run() {
		radio.removeDialog(Radio130544.DIALOG_GETTING_TRACK_INFO);
		radio.hideProgressIndicator();
		// Unlike the callback, the buttons are switched before the fields are filled, and the
		// dialog is still shown last.
		radio.setButtonsForTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.hideQueryResults();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio130544.DIALOG_TRACK_INFO);
	}
	
	final Radio130544 radio;
	final AudioItem item;
}
