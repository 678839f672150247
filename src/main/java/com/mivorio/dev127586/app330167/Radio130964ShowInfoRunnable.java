/*
 * Shows dialog 2 for an AudioItem using only its title and description, with artist, album, year
 * and shoutcast set to empty strings, after removing dialog 3. The view is updated right after
 * clearing, before the new fields are set.
 */
package com.mivorio.dev127586.app330167;

final class Radio130964ShowInfoRunnable implements Runnable {
    final Radio130964 radio;
    final AudioItem item;

    Radio130964ShowInfoRunnable(Radio130964 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.updateTrackInfoView();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.prepareTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
