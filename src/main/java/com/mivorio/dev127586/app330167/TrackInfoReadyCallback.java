package com.mivorio.dev127586.app330167;

final class TrackInfoReadyCallback implements InfoCallback {
    final Radio130957 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Radio130957 radio130957, AudioItem audioitem) {
        owner = radio130957;
        item = audioitem;
    }

    /**
     * The fields are filled before showDialog(2) so the dialog can read them. A null trackinfo
     * leaves artist, album and year as empty strings, never null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Radio130957.saveListState(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio130957.restoreListIndex(owner);
        // Set before updateNowPlayingUi() so the UI sees the track-info state.
        owner.showingTrackInfo = true;
        Radio130957.updateNowPlayingUi(owner);
        owner.showDialog(2);
    }
}
