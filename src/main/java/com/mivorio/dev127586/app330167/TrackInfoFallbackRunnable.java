package com.mivorio.dev127586.app330167;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio130957 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio130957 radio130957, AudioItem audioitem) {
        owner = radio130957;
        item = audioitem;
    }

    /**
     * Gives the same result as a null TrackInfo: title and description come from the item, and all
     * other fields are blank.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio130957.saveListState(owner);
        // Called here before the fields and showingTrackInfo are set.
        Radio130957.updateNowPlayingUi(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio130957.restoreListIndex(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
