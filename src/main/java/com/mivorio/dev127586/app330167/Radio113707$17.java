package com.mivorio.dev127586.app330167;

final class Radio113707$17
    implements Runnable
{

    final Radio113707 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.updatePlaybackUi();
        this$0.trackInfoTitle = val$item.title;
        // With no track info, every detail field is blanked; only title and description come from
        // the item.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio113707$17(Radio113707 radio113707, AudioItem audioitem)
    {
        this$0 = radio113707;
        val$item = audioitem;
    }
}
