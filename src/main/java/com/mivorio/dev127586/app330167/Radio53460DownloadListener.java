/*
 * Forwards stream results for one audio item to Radio53460. Stream info is shown as track info for
 * that item; an error with an ERROR_ANSWER or NO_ANSWER code records its URL in lastBadUrl, and
 * errors with other codes are ignored.
 */
package com.mivorio.dev127586.app330167;

final class Radio53460DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio53460 radio;
    private final AudioItem item;

    Radio53460DownloadListener(Radio53460 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo){
        radio.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(String url, int statusCode){
        if (statusCode == StreamStatusTask.ERROR_ANSWER || statusCode == StreamStatusTask.NO_ANSWER){
            radio.lastBadUrl = url;
        }
    }
}
