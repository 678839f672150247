/*
 * Forwards one item's StreamStatusTask result to Radio130523. Stream info reaches showTrackInfo
 * together with the item given at construction, and errors only touch lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio130523DownloadListener implements StreamStatusTask.DownloadListener {

    Radio130523DownloadListener(Radio130523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL; other errors are dropped.
        if (code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER) {
            // Only the most recent qualifying URL is kept; each one replaces the last.
            radio.lastBadUrl = url;
        }
    }

    final Radio130523 radio;

    final AudioItem item;
}
