/*
 * Passes stream info for one audio item to its Radio144058 to be shown, and records failing URLs
 * for two error codes.
 */
package com.mivorio.dev127586.app330167;

// Receives stream information for an audio item and keeps error messages
final class Radio144058DownloadListener
        implements StreamStatusTask.DownloadListener
{
    final Radio144058 radio;
    final AudioItem item;

    Radio144058DownloadListener(Radio144058 r, AudioItem ai)
    {
        radio = r;
        item = ai;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes set lastBadUrl; any other code is ignored.
        if (code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER)
            radio.lastBadUrl = url;
    }
}
