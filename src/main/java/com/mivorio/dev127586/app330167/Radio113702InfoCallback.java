/*
 * Fills the track-info fields of a Radio113702 from an AudioItem and the TrackInfo passed to
 * onTrackInfo. It then removes dialog 3, hides the progress indicator and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio113702InfoCallback implements InfoCallback {

final Radio113702 radio;
final AudioItem item;

Radio113702InfoCallback(Radio113702 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {

    radio.removeDialog(3);
    Radio113702.hideTrackInfoProgress(radio);

    // Now build the Track Info dialog
    radio.trackInfoTitle = this.item.title;
    // With no TrackInfo, the artist, album and year are blanked rather than kept from an earlier
    // item.
    if (info != null) {
        radio.trackInfoArtist = info.artist;
        radio.trackInfoAlbum = info.album;
        radio.trackInfoYear = info.year;
    } else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
    }
    // Load contents and sender description
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    Radio113702.updateTrackInfoViews(radio);

    // Show dialog
    radio.trackInfoShowing = true;
    Radio113702.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
}
}
