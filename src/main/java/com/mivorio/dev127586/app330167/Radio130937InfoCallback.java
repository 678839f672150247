package com.mivorio.dev127586.app330167;

final class Radio130937InfoCallback
    implements InfoCallback
{

    final Radio130937 this$0;
    final AudioItem val$currentItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Swaps dialog 3 for dialog 2 once the lookup finishes.
        this$0.removeDialog(3);
        this$0.clearTrackInfoLoading();
        this$0.trackInfoTitle = val$currentItem.title;
        // A null result leaves artist, album and year blank. The title and description always come
        // from the item.
        if(null != trackinfo)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        // Views are filled before the dialog is shown so it opens with current values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Radio130937InfoCallback(Radio130937 radio130937, AudioItem audioitem)
    {
        this$0 = radio130937;
        val$currentItem = audioitem;
    }
}
