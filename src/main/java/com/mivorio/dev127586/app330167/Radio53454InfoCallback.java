package com.mivorio.dev127586.app330167;

final class Radio53454$16 implements InfoCallback {
    final /* synthetic */ Radio53454 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio53454$16(Radio53454 radio53454, AudioItem audioItem) {
        this$0 = radio53454;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The track title and description always come from the item; artist, album and year come
        // from info when present.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackTitle = val$item.title;
        if(info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        }
        else {
            // With no info, the fields are blanked so nothing from a previous track is shown.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showTrackInfoPanel();
        this$0.showDialog(2);
    }
}
