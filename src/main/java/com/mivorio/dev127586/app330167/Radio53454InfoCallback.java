/*
 * Receives a TrackInfo result for one AudioItem and, after removing dialog 3 and clearing the old
 * info, fills radio's track fields. Title and description come from the item; artist, album and
 * year come from info, or are empty strings when info is null; the shoutcast field is always
 * cleared. It then refreshes the views, marks the info as showing, shows the panel and opens
 * dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio53454InfoCallback implements InfoCallback {
    final Radio53454 radio;
    final AudioItem item;

    Radio53454InfoCallback(Radio53454 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        if(info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showTrackInfoPanel();
        radio.showDialog(2);
    }
}
