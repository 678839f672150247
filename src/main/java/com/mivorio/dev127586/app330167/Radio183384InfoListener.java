/*
 * Applies a track-info lookup result to its Radio183384 owner: it copies the item's title and
 * description and the info's artist, album and year into the owner's fields, refreshes the owner's
 * views and then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio183384InfoListener implements InfoCallback {
    final AudioItem item;
    final Radio183384 owner;

    Radio183384InfoListener(Radio183384 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.hideLoadingState();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks the three fields so values from an earlier track are not shown.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
