package com.mivorio.dev127586.app330167;

final class Radio130517ShowInfoRunnable implements Runnable {
    final Radio130517 radio;
    final AudioItem item;

    Radio130517ShowInfoRunnable(final Radio130517 radio, final AudioItem track) {
        this.radio = radio;
        item = track;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.syncPlayerUi();
        // Same result as the track-info callback with no info. Here syncPlayerUi runs before the
        // fields are filled.
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
