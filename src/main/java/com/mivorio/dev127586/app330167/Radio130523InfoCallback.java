package com.mivorio.dev127586.app330167;

final class Radio130523InfoCallback implements InfoCallback {

    Radio130523InfoCallback(Radio130523 radio130523, AudioItem audioitem) {
        radio = radio130523;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 and restarts the timers before dialog 2 is shown.
        radio.removeDialog(3);
        radio.cancelTrackInfoTimers();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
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
        // Every field is set before this call, since the dialog is built from them.
        radio.showDialog(2);
    }

    final Radio130523 radio;

    final AudioItem item;
}
