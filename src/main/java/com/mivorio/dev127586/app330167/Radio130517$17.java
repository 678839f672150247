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
        Radio130517.access$5200(this$0);
        Radio130517.access$5400(this$0);
        // Same result as the track-info callback with no info. Here access$5400 runs before the
        // fields are filled.
        this$0.infoTitle = val$item.artistTitle;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoNotes = "";
        this$0.infoDescription = val$item.description;
        Radio130517.access$5000(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
