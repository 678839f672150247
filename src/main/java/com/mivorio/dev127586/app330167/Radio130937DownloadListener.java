package com.mivorio.dev127586.app330167;

/**
 * Receives the stream info lookup result for one item and updates its activity.
 */
final class Radio130937DownloadListener
    implements StreamStatusTask.DownloadListener
{

    final Radio130937 radio;
    final AudioItem currentItem;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text. Other codes are ignored.
        if(i == StreamStatusTask.ERROR_ANSWER || i == StreamStatusTask.NO_ANSWER)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(currentItem, streaminfo);
    }

    Radio130937DownloadListener(Radio130937 radio130937, AudioItem audioitem)
    {
        radio = radio130937;
        currentItem = audioitem;
    }
}
