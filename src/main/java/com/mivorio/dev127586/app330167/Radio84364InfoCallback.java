/*
 * Fills the owner's track-info fields from a lookup result and the bound item, then dismisses
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio84364InfoCallback implements InfoCallback {
    final Radio84364 owner;
    final AudioItem item;

    Radio84364InfoCallback(Radio84364 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoView();
        this.owner.showingTrackInfo = true;
        // Runs only after every track-info field is set and the view refreshed.
        this.owner.prepareTrackDialog();
        this.owner.showDialog(2);
    }
}
