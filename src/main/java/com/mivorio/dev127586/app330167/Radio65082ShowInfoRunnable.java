/*
 * Shows dialog 2 for an AudioItem without looked-up info: resets Radio65082's track info state,
 * fills only title and description, blanks the rest, refreshes the view and sets showingTrackInfo.
 */
package com.mivorio.dev127586.app330167;

final class Radio65082ShowInfoRunnable implements Runnable {
    final Radio65082 radio;
    final AudioItem resolvedTrack;

    Radio65082ShowInfoRunnable(Radio65082 radio, AudioItem item) {
        this.radio = radio;
        this.resolvedTrack = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // Called right after the reset and before any field is set, the reverse of the order in
        // Radio65082InfoCallback.
        this.radio.prepareTrackDialog();
        this.radio.trackInfoTitle = this.resolvedTrack.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.resolvedTrack.description;
        this.radio.refreshTrackInfoView();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
