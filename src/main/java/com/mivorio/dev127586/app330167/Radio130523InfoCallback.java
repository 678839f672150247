/*
 * Fills the radio screen's track-info fields once track info arrives, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from trackInfo, or are empty strings when it is null. Timers are cancelled before the fields
 * change and restarted afterwards.
 */
package com.mivorio.dev127586.app330167;

final class Radio130523InfoCallback implements InfoCallback {

    Radio130523InfoCallback(Radio130523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.cancelTrackInfoTimers();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.initTrackInfoTimers();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio130523 radio;

    final AudioItem item;
}
