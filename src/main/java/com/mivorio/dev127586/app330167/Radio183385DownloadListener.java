package com.mivorio.dev127586.app330167;

/**
 * Receives stream info for one item and keeps the URL of a failed stream request.
 */
final class Radio183385DownloadListener implements StreamStatusTask.DownloadListener {
    
    final Radio183385 outer;
    final AudioItem item;
    
    Radio183385DownloadListener(Radio183385 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }
    
    @Override
    public final void onError(String url, int responseCode) {
        // Only these two codes store the URL; any other error is ignored.
        if (responseCode == StreamStatusTask.ERROR_ANSWER || responseCode == StreamStatusTask.NO_ANSWER) {
            outer.lastErrorUrl = url;
        }
    }
}
