/*
 * Forwards stream-status callbacks for one audio item to its Radio144055. Stream metadata goes to
 * showTrackInfo, and either of two error codes records the failing URL in lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio144055RadioDownloadListener implements StreamStatusTask.DownloadListener {
    final Radio144055 radio;
    final AudioItem item;

    Radio144055RadioDownloadListener(Radio144055 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo metaData) {
        // The item captured at construction is passed along, so the info is shown for the track
        // that started this request.
        radio.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the URL; other error codes are ignored.
        if (errorCode == StreamStatusTask.ERROR_ANSWER || errorCode == StreamStatusTask.NO_ANSWER) {
            radio.lastBadUrl = url;
        }
    }
}
