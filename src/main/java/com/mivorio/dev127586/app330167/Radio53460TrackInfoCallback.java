/*
 * Fills Radio53460's track-info fields from a TrackInfo result for one item, then opens the track
 * info dialog. Title and description always come from the item. Artist, album and year come from
 * the result, or are blank when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev127586.app330167;

final class Radio53460TrackInfoCallback implements InfoCallback {
    final Radio53460 radio;

    private final AudioItem item;

    Radio53460TrackInfoCallback(Radio53460 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info){
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        if (info != null){
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        // Views are refreshed only after every field is set. The dialog is then prepared and
        // dialog 2 shown, after dialog 3 was removed at the start.
        this.radio.refreshTrackInfoViews();
        
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        // now display the track info dialog
        this.radio.showDialog(2);
    }
}
