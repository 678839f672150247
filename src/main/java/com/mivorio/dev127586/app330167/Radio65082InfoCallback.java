/*
 * Fills Radio65082's track info fields from a lookup result for one AudioItem, then refreshes the
 * view, marks the info as showing, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio65082InfoCallback implements InfoCallback {
    final Radio65082 radio;
    final AudioItem resolvedTrack;

    Radio65082InfoCallback(Radio65082 radio, AudioItem item) {
        this.radio = radio;
        this.resolvedTrack = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.resolvedTrack.title;
        // Only a null result is handled specially; its artist, album and year become empty strings
        // instead of keeping earlier values.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Blanked on both branches, whatever the lookup returned.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.resolvedTrack.description;
        this.radio.refreshTrackInfoView();
        this.radio.showingTrackInfo = true;
        // Runs after the fields, the view refresh and the flag; Radio65082ShowInfoRunnable calls
        // it before the fields instead.
        this.radio.prepareTrackDialog();
        this.radio.showDialog(2);
    }
}
