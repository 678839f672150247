package com.mivorio.dev127586.app330167;

final class Radio144052DownloadListener
    implements StreamStatusTask.DownloadListener
{

    final Radio144052 this$0;
    final AudioItem val$a;

    Radio144052DownloadListener(Radio144052 radio144052, AudioItem audioitem)
    {
        this$0 = radio144052;
        val$a = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(val$a, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
