package com.mivorio.dev127586.app330167;

final class Radio144052ShowInfoRunnable
    implements Runnable
{

    final Radio144052 this$0;
    final AudioItem val$a;

    Radio144052ShowInfoRunnable(Radio144052 radio144052, AudioItem audioitem)
    {
        this$0 = radio144052;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as the track-info path, with every track field empty and only the
        // title and description taken from the item.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingInfoItem = null;
        this$0.refreshPlayback();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshPlayback();
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }
}
