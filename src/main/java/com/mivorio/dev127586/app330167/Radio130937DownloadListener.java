package com.mivorio.dev127586.app330167;

/**
 * Receives the stream info lookup result for one item and updates its activity.
 */
final class Radio130937DownloadListener
    implements StreamStatusTask.DownloadListener
{

    final Radio130937 this$0;
    final AudioItem val$currentItem;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text. Other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(val$currentItem, streaminfo);
    }

    Radio130937DownloadListener(Radio130937 radio130937, AudioItem audioitem)
    {
        this$0 = radio130937;
        val$currentItem = audioitem;
    }
}
