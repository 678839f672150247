package com.mivorio.dev127586.app330167;

final class Radio113707$15
    implements StreamStatusTask.DownloadListener
{

    final Radio113707 this$0;
    final AudioItem val$item;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(val$item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text as lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    Radio113707$15(Radio113707 radio113707, AudioItem audioitem)
    {
        this$0 = radio113707;
        val$item = audioitem;
    }
}
