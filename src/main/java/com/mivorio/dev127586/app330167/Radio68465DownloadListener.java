/*
 * Forwards a StreamStatusTask download result for one AudioItem to Radio68465: stream info goes to
 * showStreamInfo, and two error codes record the URL.
 */
package com.mivorio.dev127586.app330167;

final class Radio68465DownloadListener implements StreamStatusTask.DownloadListener
{
    final Radio68465 outer;
    final AudioItem item;

    Radio68465DownloadListener(Radio68465 radio, AudioItem item)
    {
        super();
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // This class calls showStreamInfo, passing the item captured at construction.
        outer.showStreamInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 are kept. Every other message code is ignored.
        if(code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER)
            outer.lastBadUrl = url;
    }
}
