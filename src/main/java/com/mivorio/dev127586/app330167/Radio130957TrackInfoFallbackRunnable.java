/*
 * When run, dismisses dialog 3 and opens dialog 2 on the owning Radio130957 with track info taken
 * from the item alone: its title and description, with artist, album, year and shoutcast left
 * empty.
 */
package com.mivorio.dev127586.app330167;

final class Radio130957TrackInfoFallbackRunnable implements Runnable {
    final Radio130957 owner;
    final AudioItem item;

    Radio130957TrackInfoFallbackRunnable(Radio130957 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.saveListState();
        owner.updateNowPlayingUi();
        // The fields are set before showDialog(2) so the dialog finds them filled; here
        // updateNowPlayingUi runs before they are set.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.restoreListIndex();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
