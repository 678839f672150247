package com.mivorio.dev127586.app330167;

final class Radio130517$16 implements InfoCallback {
    final Radio130517 this$0;
    final AudioItem val$item;

    Radio130517$16(final Radio130517 radio, final AudioItem track) {
        this$0 = radio;
        val$item = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        }
        else {
            // Without track info, these are reset to empty strings so no previous track's values
            // remain. Title and description always come from the item.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackViews();
        this$0.showingTrackInfo = true;
        this$0.syncPlayerUi();
        // Dialog 3 is removed before dialog 2 opens.
        this$0.showDialog(2);
    }
}
