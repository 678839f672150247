/*
 * Forwards stream info for the item captured at construction to Radio183384.showTrackInfo, and on
 * an error may record the failed URL.
 */
package com.mivorio.dev127586.app330167;

final class Radio183384StreamListener implements StreamStatusTask.DownloadListener {
    final AudioItem item;
    final Radio183384 owner;

    Radio183384StreamListener(Radio183384 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String trackInfoUrl, int statusCode) {
        // Only codes -3 and -1 keep the URL on the owner. All other codes are ignored.
        if (statusCode == StreamStatusTask.ERROR_ANSWER || statusCode == StreamStatusTask.NO_ANSWER) {
            // A later error with either code replaces the URL stored earlier, so only the most
            // recent one is kept.
            this.owner.lastBadUrl = trackInfoUrl;
        }
    }
}
