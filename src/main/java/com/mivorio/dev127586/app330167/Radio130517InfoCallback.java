/*
 * Fills Radio130517's track-info fields from an item and the tags read for it, then swaps dialog 3
 * for dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio130517InfoCallback implements InfoCallback {
    final Radio130517 radio;
    final AudioItem item;

    Radio130517InfoCallback(final Radio130517 radio, final AudioItem track) {
        this.radio = radio;
        item = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackTitle = item.title;
        // Null tags, which StreamInfoTask passes for an unreadable file, leave artist, album and
        // year empty.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The shoutcast field is always cleared, whatever the lookup returned.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackViews();
        radio.showingTrackInfo = true;
        radio.syncPlayerUi();
        radio.showDialog(2);
    }
}
