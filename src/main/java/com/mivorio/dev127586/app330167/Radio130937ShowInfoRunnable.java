package com.mivorio.dev127586.app330167;

final class Radio130937ShowInfoRunnable
    implements Runnable
{

    final Radio130937 this$0;
    final AudioItem val$currentItem;

    @Override
    public final void run()
    {
        // Shows the info dialog with only the item's own title and description. Dialog 3 is
        // removed first.
        this$0.removeDialog(3);
        this$0.clearTrackInfoLoading();
        // Here the dialog is prepared before the fields are set, unlike the lookup callback.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$currentItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio130937ShowInfoRunnable(Radio130937 radio130937, AudioItem audioitem)
    {
        this$0 = radio130937;
        val$currentItem = audioitem;
    }
}
