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
        Radio65082.access$5200(this.val$radio);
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
        this.val$radio.trackInfoComment = "";
        this.val$radio.trackInfoDescription = this.val$resolvedTrack.description;
        Radio65082.access$5000(this.val$radio);
        this.val$radio.trackInfoLoaded = true;
        Radio65082.access$5400(this.val$radio);
        this.val$radio.showDialog(2);
    }
}
