package com.mivorio.dev127586.app330167;

final class Radio130964DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio130964 radio;
    final AudioItem item;

    Radio130964DownloadListener(Radio130964 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // The URL is kept only for these two codes. Other error codes are ignored.
        if (errorCode == StreamStatusTask.ERROR_ANSWER || errorCode == StreamStatusTask.NO_ANSWER) {
            this.radio.lastBadUrl = url;
        }

    }
}
