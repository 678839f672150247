/*
 * Shows dialog 2 for one item without any looked-up track info. The title and description come
 * from the item, and every other field is blanked.
 */
package com.mivorio.dev127586.app330167;

/**
 * Same result as Radio183384InfoListener with null info, except that prepareTrackInfoDialog runs before the
 * fields are filled in.
 */
final class Radio183384TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Radio183384 owner;

    Radio183384TrackInfoFallback(Radio183384 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // hideLoadingState runs before any field is written, in the same place as in
        // Radio183384InfoListener.
        this.owner.hideLoadingState();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
