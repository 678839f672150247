/*
 * Callback that, when track info arrives, closes dialog 3, fills the owner's track-info fields
 * from the item and the fetched info, refreshes the views and opens dialog 2. With null info the
 * artist, album and year are blank, so the dialog still shows the item's title and description.
 */
package com.mivorio.dev127586.app330167;

/** Listener that shows the fetched track info */
final class Radio68501InfoListener implements InfoCallback {
private final Radio68501 owner;
private final AudioItem item;

// Pick up track info if possible
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        
        // The reset comes first, so no field keeps a value from an earlier track.
        Radio68501.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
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
        
        Radio68501.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Radio68501.prepareTrackInfoDialog(owner);
        owner.showDialog(2);	
}

Radio68501InfoListener(Radio68501 owner, 
		AudioItem item) {
	this.owner = owner;
	this.item = item;
}

} 
// end of class
