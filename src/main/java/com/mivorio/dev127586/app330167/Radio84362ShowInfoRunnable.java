/*
 * Runnable that shows dialog 2 with track info taken only from the AudioItem's title and
 * description; artist, album, year and shoutcast are left blank. Before that it removes dialog 3
 * and the track-info handler and stops the progress indicator.
 */
package com.mivorio.dev127586.app330167;

final class Radio84362ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio84362 radio;
	Radio84362ShowInfoRunnable(Radio84362 activity, AudioItem audioItem) { radio = activity; item = audioItem; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeTrackInfoHandler();
		radio.stopProgress();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
