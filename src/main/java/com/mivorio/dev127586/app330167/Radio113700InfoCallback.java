/*
 * Fills the track-info fields of a Radio113700 from an AudioItem and a received TrackInfo, then
 * refreshes the views, syncs the player UI and swaps dialog 3 for dialog 2. Title and description
 * always come from the item. When trackInfo is null, artist, album and year are set to empty
 * strings, and the shoutcast field is always cleared.
 */
package com.mivorio.dev127586.app330167;

final class Radio113700InfoCallback implements InfoCallback {
	
	final AudioItem item;
	
	Radio113700InfoCallback(final Radio113700 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		// Reset runs first so no field from an earlier track survives before the new values are
		// assigned.
		this.radio.resetTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackViews();
		this.radio.showingTrackInfo = true;
		this.radio.syncPlayerUi();
		this.radio.showDialog(2);
	}
	
	final Radio113700 radio;
}
