package com.mivorio.dev127586.app330167;

final class Radio130957TrackInfoReadyCallback implements InfoCallback {
    final Radio130957 owner;
    final AudioItem item;

    Radio130957TrackInfoReadyCallback(Radio130957 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    /**
     * The fields are filled before showDialog(2) so the dialog can read them. A null trackInfo
     * leaves artist, album and year as empty strings, never null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.saveListState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.restoreListIndex();
        // Set before updateNowPlayingUi() so the UI sees the track-info state.
        owner.showingTrackInfo = true;
        owner.updateNowPlayingUi();
        owner.showDialog(2);
    }
}
