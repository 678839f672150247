/*
 * Opens dialog 2 for one item using only its title and description, with artist, album, year and
 * Shoutcast blanked.
 */
package com.mivorio.dev127586.app330167;

final class Radio156018ShowInfoRunnable implements Runnable {
    final Radio156018 radio;
    final AudioItem item;

    Radio156018ShowInfoRunnable(Radio156018 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.updateAndStartRemoteControl();
        // Here updatePlaybackUi runs before the fields are filled, whereas Radio156018InfoCallback
        // calls it after setting them.
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.removeTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
