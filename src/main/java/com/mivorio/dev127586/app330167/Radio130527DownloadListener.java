/*
 * Passes StreamStatusTask results for one AudioItem to a Radio130527: stream info goes to
 * showTrackInfo with that item.
 */
package com.mivorio.dev127586.app330167;

final class Radio130527DownloadListener
    implements StreamStatusTask.DownloadListener
{

    final Radio130527 radio;
    final AudioItem item;

    Radio130527DownloadListener(Radio130527 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_ANSWER and NO_ANSWER record the URL as lastBadUrl; any other error code is
        // ignored.
        if (errorCode == StreamStatusTask.ERROR_ANSWER || errorCode == StreamStatusTask.NO_ANSWER)
            radio.lastBadUrl = url;
    }
}
