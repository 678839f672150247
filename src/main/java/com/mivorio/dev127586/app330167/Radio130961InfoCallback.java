/*
 * Handles track info for one audio item. It removes dialog 3, clears radio's track fields, takes
 * title and description from the item and artist, album and year from the info, or empty strings
 * when the info is null. It then refreshes the UI, marks the info as showing and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio130961InfoCallback implements InfoCallback {
    final Radio130961 radio;
    final AudioItem item;

    Radio130961InfoCallback(Radio130961 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = this.item.title;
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
        radio.trackInfoDescription = this.item.description;
        radio.refreshTrackInfoUi();
        radio.trackInfoShowing = true;
        radio.prepareTrackInfo();
        radio.showDialog(2);
    }
}
