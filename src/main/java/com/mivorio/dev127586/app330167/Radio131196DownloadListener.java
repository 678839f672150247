/*
 * Forwards stream-status results for one audio item to the owning Radio131196. Stream info is
 * shown as track info, and for the two listed error reasons the URL is stored as the owner's
 * lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio131196DownloadListener
    implements StreamStatusTask.DownloadListener
{
    final Radio131196 owner;
    final AudioItem audioItem;

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onError(String url, int reason)
    {
        // Only reasons -3 and -1 keep the URL. Other reasons are ignored.
        if (reason == StreamStatusTask.ERROR_ANSWER || reason == StreamStatusTask.NO_ANSWER)
        {
            owner.lastBadUrl = url;
        }
    }

    Radio131196DownloadListener(Radio131196 radio, AudioItem audioItem)
    {
        owner = radio;
        this.audioItem = audioItem;
    }
}
