/*
 * Fills the track fields from one item alone, blanking artist, album, year and Shoutcast, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio130523ShowInfoRunnable implements Runnable {

    Radio130523ShowInfoRunnable(Radio130523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoTimers();
        // Runs before the fields are set, unlike Radio130523InfoCallback, which calls it after
        // them.
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.initTrackInfoTimers();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio130523 radio;

    final AudioItem item;
}
