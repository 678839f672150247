/*
 * Hands a StreamStatusTask download result for one AudioItem to Radio65082: stream info goes to
 * showTrackInfo, and two error codes keep the failing URL.
 */
package com.mivorio.dev127586.app330167;

final class Radio65082DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio65082 radio;
    /**
     * The item this listener was built for; onStreamInfo passes it together with the received
     * stream info.
     */
    final AudioItem resolvedTrack;

    Radio65082DownloadListener(Radio65082 radio, AudioItem item) {
        this.radio = radio;
        this.resolvedTrack = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.resolvedTrack, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the URL that failed. Other codes are
        // ignored.
        if (errorCode == StreamStatusTask.ERROR_ANSWER || errorCode == StreamStatusTask.NO_ANSWER) {
            this.radio.lastBadUrl = url;
        }
    }
}
