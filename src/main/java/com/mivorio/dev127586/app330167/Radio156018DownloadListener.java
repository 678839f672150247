/*
 * Passes stream-status results for one audio item back to a Radio156018 instance: stream info is
 * shown for that item, and URLs that gave an error answer or no answer are recorded in lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio156018DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio156018 radio;
    final AudioItem item;

    Radio156018DownloadListener(Radio156018 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo workingStreamInfo) {
        radio.showTrackInfo(item, workingStreamInfo);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only these two status codes store the URL. Any other code leaves lastBadUrl unchanged.
        if ((statusCode == StreamStatusTask.ERROR_ANSWER)
            || (statusCode == StreamStatusTask.NO_ANSWER)) {

            radio.lastBadUrl = url;
        }
    }
}
