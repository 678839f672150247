package com.mivorio.dev127586.app330167;

final class Radio65082$16 implements InfoCallback {
    final Radio65082 val$radio;
    final AudioItem val$resolvedTrack;

    Radio65082$16(Radio65082 radio, AudioItem item) {
        this.val$radio = radio;
        this.val$resolvedTrack = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo dummyInfo) {
        this.val$radio.removeDialog(3);
        this.val$radio.resetTrackInfo();
        this.val$radio.trackInfoTitle = this.val$resolvedTrack.title;
        if (dummyInfo != null) {
            this.val$radio.trackInfoArtist = dummyInfo.artist;
            this.val$radio.trackInfoAlbum = dummyInfo.album;
            this.val$radio.trackInfoYear = dummyInfo.year;
        } else {
            this.val$radio.trackInfoArtist = "";
            this.val$radio.trackInfoAlbum = "";
            this.val$radio.trackInfoYear = "";
        }
        this.val$radio.trackInfoShoutcast = "";
        this.val$radio.trackInfoDescription = this.val$resolvedTrack.description;
        this.val$radio.refreshTrackInfoView();
        this.val$radio.showingTrackInfo = true;
        this.val$radio.prepareTrackDialog();
        this.val$radio.showDialog(2);
    }
}
