package com.mivorio.dev127586.app330167;

final class Radio130961DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio130961 radio;
    final AudioItem item;

    Radio130961DownloadListener(Radio130961 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 keep the URL in lastBadUrl. Other errors are
        // ignored here.
        if ((error == StreamStatusTask.ERROR_ANSWER) || (error == StreamStatusTask.NO_ANSWER)) {
            radio.lastBadUrl = url;
        }
    }
}
