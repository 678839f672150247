/*
 * Relays one item's stream status lookup to the activity. Stream info goes to showTrackInfo
 * together with the item it was made for. An error records the URL in lastBadUrl only for two
 * codes.
 */
package com.mivorio.dev127586.app330167;

final class Radio144052DownloadListener
    implements StreamStatusTask.DownloadListener
{

    final Radio144052 radio;
    final AudioItem item;

    Radio144052DownloadListener(Radio144052 radio, AudioItem item)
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
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the URL; other codes are ignored.
        if (code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER)
        {
            radio.lastBadUrl = url;
        }
    }
}
