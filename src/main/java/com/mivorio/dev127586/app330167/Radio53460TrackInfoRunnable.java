/*
 * Shows the track info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast left blank.
 */
package com.mivorio.dev127586.app330167;

final class Radio53460TrackInfoRunnable implements Runnable {
    final Radio53460 radio;

    private final AudioItem item;

    Radio53460TrackInfoRunnable(Radio53460 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState(); 
        // Unlike Radio53460TrackInfoCallback, this runs prepareTrackInfoDialog before the fields
        // are filled. Only refreshTrackInfoViews follows the assignments.
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews(); 
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
