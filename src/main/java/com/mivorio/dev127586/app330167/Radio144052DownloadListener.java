package com.mivorio.dev127586.app330167;

final class Radio144052DownloadListener
    implements StreamStatusTask.DownloadListener
{

    final Radio144052 radio;
    final AudioItem item;

    Radio144052DownloadListener(Radio144052 radio144052, AudioItem audioitem)
    {
        radio = radio144052;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (i == StreamStatusTask.ERROR_ANSWER || i == StreamStatusTask.NO_ANSWER)
        {
            radio.lastBadHtml = s;
        }
    }
}
