/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank. It then refreshes the views and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev127586.app330167;

/** Shows track info with only the item's own title and description */
final class Radio68501ShowInfoRunnable implements Runnable {
private final Radio68501 owner;
private final AudioItem item;

@Override
public final void run() {
    owner.removeDialog(3);
    Radio68501.resetTrackInfo(owner);
    Radio68501.prepareTrackInfoDialog(owner);
    owner.trackInfoTitle 		= item.title;
    owner.trackInfoArtist 	= "";
    owner.trackInfoAlbum 		= "";
    owner.trackInfoYear 		= "";
    owner.trackInfoShoutcast		= "";
    owner.trackInfoDescription 	= item.description;
    Radio68501.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
}

Radio68501ShowInfoRunnable(Radio68501 owner, 
		AudioItem item) {
	this.owner = owner;
	this.item = item;
}

} 
// end of class
