/*
 * Passes the results of a stream status check for one AudioItem back to the owning Radio130957:
 * stream info is shown as that item's track info, and some errors record the URL on the owner.
 */
package com.mivorio.dev127586.app330167;

final class Radio130957TrackDownloadListener implements StreamStatusTask.DownloadListener {
    final Radio130957 owner;
    final AudioItem item;

    Radio130957TrackDownloadListener(Radio130957 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL as lastBadUrl; all other errors are ignored.
        if (code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER)
            owner.lastBadUrl = url;
    }
}
