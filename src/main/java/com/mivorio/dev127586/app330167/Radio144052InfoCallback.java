package com.mivorio.dev127586.app330167;

final class Radio144052InfoCallback
    implements InfoCallback
{

    final Radio144052 this$0;
    final AudioItem val$a;

    Radio144052InfoCallback(Radio144052 radio144052, AudioItem audioitem)
    {
        this$0 = radio144052;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        // When no track info arrives, artist, song and album are set to empty strings, so the
        // dialog shows only the item's title and description.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoYear = trackinfo.year;
            this$0.trackInfoAlbum = trackinfo.album;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshPlayback();
        // Set before showDialog, so the flag is already true when dialog 2 is built.
        this$0.showingInfo = true;
        this$0.refreshPlayback();
        this$0.showDialog(2);
    }
}
