package com.mivorio.dev127586.app330167;

final class Radio53454$17 implements Runnable {
    final /* synthetic */ Radio53454 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio53454$17(Radio53454 radio53454, AudioItem audioItem) {
        this$0 = radio53454;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: only the item's own title and description are
        // shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.showTrackInfoPanel();
        this$0.trackTitle = val$item.title;
        // Other fields are blanked explicitly after clearTrackInfo so no stale values are shown.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
