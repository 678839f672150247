/*
 * Passes a StreamStatusTask download result for one AudioItem to Radio84361: stream info reaches
 * showTrackInfo, and two error codes store the failing URL.
 */
package com.mivorio.dev127586.app330167;

final class Radio84361DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio84361 outer;
    final AudioItem item;

    Radio84361DownloadListener(Radio84361 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Passes the item captured at construction, not one taken from streamInfo.
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 keep the URL in lastBadUrl. Any other code leaves it
        // unchanged.
        if (responseCode == StreamStatusTask.ERROR_ANSWER || responseCode == StreamStatusTask.NO_ANSWER) {
            outer.lastBadUrl = url;
        }
    }
}
