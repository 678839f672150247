/*
 * A Runnable that fills the radio's track-info fields from one audio item alone and then swaps
 * dialog 3 for dialog 2. The radio and item are fixed at construction.
 */
package com.mivorio.dev127586.app330167;

final class Radio113708ShowTrackInfoTask implements Runnable {

    Radio113708ShowTrackInfoTask(
            final Radio113708 radio, final AudioItem item
    ) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Artist, album, year and
        // Shoutcast fields are blank.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // updatePlaybackUi runs here before the fields are set, while Radio113708InfoListener
        // calls it only after showingTrackInfo is true.
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio113708 radio;

    final AudioItem item;

}
