package com.mivorio.dev127586.app330167;

/**
 * Shows dialog 2 with only the item's title and url; all other fields are left empty.
 */
final class RadioInfoRunnable implements Runnable {
    final Radio144055 radio;
    final AudioItem item;

    RadioInfoRunnable(Radio144055 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio144055.clearTrackInfo(radio);
        // Prepared before the fields are filled here, unlike RadioInfoCallback.
        Radio144055.prepareTrackInfoDialog(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoDescription = "";
        radio.infoDetails = "";
        radio.infoUrl = item.url;
        Radio144055.refreshTrackInfoViews(radio);
        radio.trackInfoReady = true;
        radio.showDialog(2);
    }
}
