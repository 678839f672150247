package com.mivorio.dev127586.app330167;

final class Radio144052$17
    implements Runnable
{

    final Radio144052 this$0;
    final AudioItem val$a;

    Radio144052$17(Radio144052 radio144052, AudioItem audioitem)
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
        Radio144052.access$5200(this$0);
        Radio144052.access$5400(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoSong = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        Radio144052.access$5000(this$0);
        this$0.infoDialogShowing = true;
        this$0.showDialog(2);
    }
}
