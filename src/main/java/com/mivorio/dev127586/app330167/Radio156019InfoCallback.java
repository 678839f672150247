/*
 * Receives the looked-up track info for a single AudioItem, fills the owner's track-info fields
 * from the item and the result, and shows dialog 2 in place of dialog 3. When trackInfo is null,
 * artist, album and year are left blank.
 */
package com.mivorio.dev127586.app330167;

final class Radio156019InfoCallback implements InfoCallback {

	final Radio156019 owner;
	final AudioItem item;
	
	Radio156019InfoCallback(Radio156019 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoStrings();
		owner.trackInfoTitle = item.title;
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The display string is built only after every field has been set, and dialog 2 is shown
		// last.
		owner.createTrackInfoString();
		owner.showingTrackInfo = true;
		owner.stopTrackInfoLookup();
		owner.showDialog(2);
	}
}
