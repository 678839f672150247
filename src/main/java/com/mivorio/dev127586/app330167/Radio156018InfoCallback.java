/*
 * When track info for one audio item arrives, fills the Radio156018 track-info fields from it and
 * from the item, refreshes the playback UI and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio156018InfoCallback implements InfoCallback {
    final Radio156018 radio;
    final AudioItem item;

    Radio156018InfoCallback(Radio156018 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.updateAndStartRemoteControl();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared here, whatever trackInfo holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.removeTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
