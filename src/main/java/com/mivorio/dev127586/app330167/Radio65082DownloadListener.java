package com.mivorio.dev127586.app330167;

final class Radio65082DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio65082 radio;
    final AudioItem resolvedTrack;

    Radio65082DownloadListener(Radio65082 radio, AudioItem item) {
        this.radio = radio;
        this.resolvedTrack = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo downloadStream) {
        this.radio.showTrackInfo(this.resolvedTrack, downloadStream);
    }

    @Override
    public final void onError(String track, int numberRetries) {
        // Only codes -3 and -1 keep the URL that failed. Other codes are
        // ignored.
        if (numberRetries == StreamStatusTask.ERROR_ANSWER || numberRetries == StreamStatusTask.NO_ANSWER) {
            this.radio.lastBadHtml = track;
        }
    }
}
