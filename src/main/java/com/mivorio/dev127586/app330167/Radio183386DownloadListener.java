/*
 * Handles StreamStatusTask results for one AudioItem on behalf of Radio183386. Stream info starts
 * the track-info lookup for that item, and the error codes shown record the failing URL in
 * lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio183386DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio183386 outer;
    final AudioItem item;
    
    Radio183386DownloadListener(Radio183386 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.outer.startTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 keep the URL; any other code is ignored.
        if (error == StreamStatusTask.ERROR_ANSWER || error == StreamStatusTask.NO_ANSWER) {
            this.outer.lastBadUrl = url;
        }
    }
}
