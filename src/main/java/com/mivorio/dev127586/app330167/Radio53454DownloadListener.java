/*
 * Relays a StreamStatusTask download result for one AudioItem to Radio53454: stream info goes to
 * showTrackInfo with the captured item, and two error codes record the failing URL.
 */
package com.mivorio.dev127586.app330167;

final class Radio53454DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio53454 radio;
    final AudioItem item;

    Radio53454DownloadListener(Radio53454 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int status) {
        // Only status codes -3 and -1 keep the URL; other errors are dropped.
        if (status == StreamStatusTask.ERROR_ANSWER || status == StreamStatusTask.NO_ANSWER) {
            // A later qualifying error overwrites this, so lastBadUrl holds the most recent one.
            radio.lastBadUrl = url;
        }
    }
}
