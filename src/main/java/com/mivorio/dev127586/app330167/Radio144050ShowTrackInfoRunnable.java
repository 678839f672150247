/*
 * Runnable that shows the track-info dialog for an item using only its own title and description.
 * It clears the owner's pending fetch, saves the list scroll position, blanks the artist, album,
 * year and shoutcast fields, removes dialog 3 and then shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio144050ShowTrackInfoRunnable implements Runnable {
    final Radio144050 owner;
    final AudioItem item;

    Radio144050ShowTrackInfoRunnable(Radio144050 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        // Saved before trackInfoScrollY is reset, so the list position survives opening the
        // dialog.
        owner.saveScrollPosition();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
