/*
 * Shows dialog 2 for an item without any lookup. Dialog 3 and the waiting dialog are closed, only
 * the title and description come from the item, and the other fields are blanked.
 */
package com.mivorio.dev127586.app330167;

final class Radio130971ShowInfoRunnable implements Runnable {
	final Radio130971 activity;
	final AudioItem item;

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissWaitingForTrackInfoDialog();
		// This runs before the fields change, while the info callback runs it after.
		activity.syncPlaybackUi();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clearItemsSelection();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Radio130971ShowInfoRunnable(Radio130971 radio, AudioItem audiotem) {
		super();
		activity = radio;
		item = audiotem;
	}
}
