package com.mivorio.dev127586.app330167;

final class Radio144052$16
    implements TrackInfoListener
{

    final Radio144052 this$0;
    final AudioItem val$a;

    Radio144052$16(Radio144052 radio144052, AudioItem audioitem)
    {
        this$0 = radio144052;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        this$0.removeDialog(3);
        Radio144052.access$5200(this$0);
        this$0.infoTitle = val$a.title;
        // When no track info arrives, artist, song and album are set to empty strings, so the
        // dialog shows only the item's title and description.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoSong = trackinfo.song;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoSong = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        Radio144052.access$5000(this$0);
        // Set before showDialog, so the flag is already true when dialog 2 is built.
        this$0.infoDialogShowing = true;
        Radio144052.access$5400(this$0);
        this$0.showDialog(2);
    }
}
