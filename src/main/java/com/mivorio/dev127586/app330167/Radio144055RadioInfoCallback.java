/*
 * Handles a tag lookup's result for Radio144055: it clears the pending task and item, fills the
 * track-info fields, scrolls the dialog back to the top and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio144055RadioInfoCallback implements InfoCallback {
    final Radio144055 radio;
    final AudioItem item;

    Radio144055RadioInfoCallback(Radio144055 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        // Both references are cleared first, so the screen keeps neither the finished task nor its
        // item.
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // With null info, artist, album and year become empty, while title and description still
        // come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // A scroll position of 0 makes the dialog open at the top for each new track.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.syncPlayerState();
        radio.showDialog(2);
    }
}
