/*
 * Shows track info for one AudioItem without any lookup result. After removing dialog 3 and
 * clearing the old info, it shows the panel and sets only the item's title and description,
 * leaving the other fields empty. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio53454ShowInfoRunnable implements Runnable {
    final Radio53454 radio;
    final AudioItem item;

    Radio53454ShowInfoRunnable(Radio53454 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.showTrackInfoPanel();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
