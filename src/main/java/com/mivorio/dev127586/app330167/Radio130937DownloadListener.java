/*
 * Forwards stream status callbacks for one audio item to Radio130937: answer errors record the
 * failing URL, and stream info is shown against the item captured at construction.
 */
package com.mivorio.dev127586.app330167;

final class Radio130937DownloadListener
    implements StreamStatusTask.DownloadListener
{

    final Radio130937 radio;
    final AudioItem currentItem;

    @Override
    public final void onError(String url, int code)
    {
        // Other error codes leave lastBadUrl unchanged.
        if(code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER)
            radio.lastBadUrl = url;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(currentItem, streamInfo);
    }

    Radio130937DownloadListener(Radio130937 radio, AudioItem item)
    {
        this.radio = radio;
        currentItem = item;
    }
}
