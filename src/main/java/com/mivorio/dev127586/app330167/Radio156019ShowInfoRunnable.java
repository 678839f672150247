/*
 * Shows dialog 2 for an item using only its title and description, with all other fields blank.
 * Unlike the callback, it stops the lookup before it fills the fields.
 */
package com.mivorio.dev127586.app330167;

final class Radio156019ShowInfoRunnable implements Runnable {
	final Radio156019 owner;
	final AudioItem item;
	
	Radio156019ShowInfoRunnable(Radio156019 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoStrings();
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.createTrackInfoString();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
