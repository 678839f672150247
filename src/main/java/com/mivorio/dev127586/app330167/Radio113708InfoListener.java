/*
 * Callback for track info on one AudioItem. It sets Radio113708's track-info fields from the item
 * and the info, blanking the artist, album and year when the info is null. It then refreshes the
 * views and playback UI, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio113708InfoListener implements InfoCallback {

    Radio113708InfoListener(final Radio113708 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            // Blanking the fields keeps the dialog from showing values left over from an earlier
            // track.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }

    final Radio113708 radio;
    final AudioItem item;

}
