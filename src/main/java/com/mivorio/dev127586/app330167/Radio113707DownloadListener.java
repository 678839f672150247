/*
 * Passes a StreamStatusTask's result for one AudioItem to a Radio113707. Stream info goes with the
 * item to showTrackInfo, and an ERROR_ANSWER or NO_ANSWER error stores the URL in lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio113707DownloadListener
    implements StreamStatusTask.DownloadListener
{

    final Radio113707 radio;
    /**
     * The track the task was started for; it is handed back unchanged with each stream info.
     */
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the text as lastBadUrl; other codes are ignored.
        if(code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER)
            radio.lastBadUrl = url;
    }

    Radio113707DownloadListener(Radio113707 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
