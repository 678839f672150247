/*
 * InfoCallback that fills the owner's track-info fields from a fetched TrackInfo, clears the
 * pending fetch state and opens dialog 2 after removing dialog 3. Unlike the runnable that shows
 * an item's own info, it saves the scroll position after the fields are set.
 */
package com.mivorio.dev127586.app330167;

final class Radio144050TrackInfoListener implements InfoCallback {
    final Radio144050 owner;
    final AudioItem item;

    Radio144050TrackInfoListener(Radio144050 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the title and description but blank artist,
        // album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.saveScrollPosition();
        owner.showDialog(2);
    }
}
