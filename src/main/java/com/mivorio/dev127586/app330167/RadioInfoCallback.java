package com.mivorio.dev127586.app330167;

/**
 * Fills the track info fields from the item and the fetched info. Dialog 3 is removed before
 * dialog 2 is shown.
 */
final class RadioInfoCallback implements InfoCallback {
    final Radio144055 radio;
    final AudioItem item;

    RadioInfoCallback(Radio144055 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio144055.clearTrackInfo(radio);
        radio.infoTitle = item.title;
        // With null info, artist, album and description become empty, while title and url still
        // come from the item.
        if (info != null) {
            radio.infoArtist = info.artist;
            radio.infoAlbum = info.album;
            radio.infoDescription = info.description;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoDescription = "";
        }
        radio.infoDetails = "";
        radio.infoUrl = item.url;
        Radio144055.refreshTrackInfoViews(radio);
        // Set before showDialog so the dialog sees the fields as ready.
        radio.trackInfoReady = true;
        Radio144055.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
