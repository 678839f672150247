/*
 * Shows an item's info without any looked-up data. It removes dialog 3, prepares the track info
 * before filling the fields, sets only title and description with the rest empty, then refreshes
 * the UI and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio130961ShowInfoRunnable implements Runnable {
    final Radio130961 radio;
    final AudioItem item;

    Radio130961ShowInfoRunnable(Radio130961 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfo();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.refreshTrackInfoUi();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
