/*
 * Shows an item's track info using only its title and description, with every other track-info
 * field blank, after closing dialog 3 and clearing the pending task and item.
 */
package com.mivorio.dev127586.app330167;

final class Radio144057ShowInfoRunnable implements Runnable
{

	final Radio144057 radio;
	final AudioItem item;

	Radio144057ShowInfoRunnable(Radio144057 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updatePlaybackUi();
		// showingTrackInfo is set here only after both UI refreshes, whereas the callback sets it
		// before its second refresh.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
