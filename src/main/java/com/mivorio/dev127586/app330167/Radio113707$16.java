package com.mivorio.dev127586.app330167;

final class Radio113707$16
    implements InfoCallback
{

    final Radio113707 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Blanked so that details from an earlier track are not shown. Title and description
            // still come from the item.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackViews();
        this$0.showingTrackInfo = true;
        this$0.updatePlaybackUi();
        this$0.showDialog(2);
    }

    Radio113707$16(Radio113707 radio113707, AudioItem audioitem)
    {
        this$0 = radio113707;
        val$item = audioitem;
    }
}
