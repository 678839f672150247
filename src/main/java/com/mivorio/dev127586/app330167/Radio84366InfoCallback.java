/*
 * Fills Radio84366's track-info fields from an item and the tags looked up for it, refreshes the
 * track-info view, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio84366InfoCallback implements InfoCallback {
	Radio84366InfoCallback(Radio84366 activity, final AudioItem audioItem) {
		this.radio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// Null tags, which StreamInfoTask passes for an unreadable file, leave artist, year and
		// album empty, while the title and description still come from the item.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoYear = trackInfo.year;
			this.radio.trackInfoAlbum = trackInfo.album;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoAlbum = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoView();
		// showingTrackInfo is set before showDialog(2) so the dialog finds the fields already
		// filled.
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackDialog();
		this.radio.showDialog(2);
    }

	final Radio84366 radio;
	final AudioItem item;
}
