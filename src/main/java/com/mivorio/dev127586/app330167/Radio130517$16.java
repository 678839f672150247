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
        Radio130517.access$5200(this$0);
        this$0.infoTitle = val$item.artistTitle;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        }
        else {
            // Without track info, these are reset to empty strings so no previous track's values
            // remain. Title and description always come from the item.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoNotes = "";
        this$0.infoDescription = val$item.description;
        Radio130517.access$5000(this$0);
        this$0.trackInfoReady = true;
        Radio130517.access$5400(this$0);
        // Dialog 3 is removed before dialog 2 opens.
        this$0.showDialog(2);
    }
}
