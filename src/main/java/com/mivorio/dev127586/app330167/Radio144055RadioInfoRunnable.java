/*
 * Handles an item without tags on Radio144055, clearing the pending task and item as the callback
 * does but taking no tags.
 */
package com.mivorio.dev127586.app330167;

/**
 * Shows dialog 2 with only the item's title and description; all other fields are left empty.
 */
final class Radio144055RadioInfoRunnable implements Runnable {
    final Radio144055 radio;
    final AudioItem item;

    Radio144055RadioInfoRunnable(Radio144055 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        // syncPlayerState runs here before the fields and showingTrackInfo are set, whereas the
        // callback runs it after them.
        radio.syncPlayerState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
