package com.mivorio.dev127586.app330167;

final class Radio68465DownloadListener implements StreamStatusTask.DownloadListener
{
    final Radio68465 outer;
    final AudioItem item;

    Radio68465DownloadListener(Radio68465 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.showStreamInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are kept. Every other message code is ignored.
        if(i == StreamStatusTask.ERROR_ANSWER || i == StreamStatusTask.NO_ANSWER)
            outer.lastBadHtml = s;
    }
}
