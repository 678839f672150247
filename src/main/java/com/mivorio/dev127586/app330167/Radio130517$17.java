package com.mivorio.dev127586.app330167;

final class Radio130517$17 implements Runnable {
    final Radio130517 this$0;
    final AudioItem val$item;

    Radio130517$17(final Radio130517 radio, final AudioItem track) {
        this$0 = radio;
        val$item = track;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.syncPlayerUi();
        // Same result as the track-info callback with no info. Here syncPlayerUi runs before the
        // fields are filled.
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
