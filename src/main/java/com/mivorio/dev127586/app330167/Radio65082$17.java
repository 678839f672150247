package com.mivorio.dev127586.app330167;

final class Radio65082$17 implements Runnable {
    final Radio65082 val$radio;
    final AudioItem val$resolvedTrack;

    Radio65082$17(Radio65082 radio, AudioItem item) {
        this.val$radio = radio;
        this.val$resolvedTrack = item;
    }

    @Override
    public final void run() {
        this.val$radio.removeDialog(3);
        this.val$radio.resetTrackInfo();
        this.val$radio.prepareTrackDialog();
        this.val$radio.trackInfoTitle = this.val$resolvedTrack.title;
        this.val$radio.trackInfoArtist = "";
        this.val$radio.trackInfoAlbum = "";
        this.val$radio.trackInfoYear = "";
        this.val$radio.trackInfoShoutcast = "";
        this.val$radio.trackInfoDescription = this.val$resolvedTrack.description;
        this.val$radio.refreshTrackInfoView();
        this.val$radio.showingTrackInfo = true;
        this.val$radio.showDialog(2);
    }
}
