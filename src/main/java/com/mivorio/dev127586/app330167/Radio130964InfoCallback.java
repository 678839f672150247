/*
 * Fills the Radio130964's track-info fields for an AudioItem, after removing dialog 3, and then
 * shows dialog 2. Title and description come from the item. Artist, album and year come from the
 * received info, or become empty strings when it is null, and the shoutcast field is cleared.
 * prepareTrackInfo runs once all fields are set and before the view is updated.
 */
package com.mivorio.dev127586.app330167;

final class Radio130964InfoCallback implements InfoCallback {
    final Radio130964 radio;
    final AudioItem item;

    Radio130964InfoCallback(Radio130964 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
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
        this.radio.prepareTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackInfoView();
        this.radio.showDialog(2);
    }
}
