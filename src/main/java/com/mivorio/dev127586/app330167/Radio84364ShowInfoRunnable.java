package com.mivorio.dev127586.app330167;

final class Radio84364ShowInfoRunnable implements Runnable {
    final Radio84364 owner;
    final AudioItem item;

    Radio84364ShowInfoRunnable(Radio84364 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback fills in only the item's title and description. Unlike in Radio84364InfoCallback,
        // prepareTrackDialog runs here before those fields are set.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
