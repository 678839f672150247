package com.mivorio.dev127586.app330167;

final class Radio113707DownloadListener
    implements StreamStatusTask.DownloadListener
{

    final Radio113707 radio;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text as lastBadHtml; other codes are ignored.
        if(i == StreamStatusTask.ERROR_ANSWER || i == StreamStatusTask.NO_ANSWER)
            radio.lastBadHtml = s;
    }

    Radio113707DownloadListener(Radio113707 radio113707, AudioItem audioitem)
    {
        radio = radio113707;
        item = audioitem;
    }
}
