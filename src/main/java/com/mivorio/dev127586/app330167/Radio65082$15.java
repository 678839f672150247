package com.mivorio.dev127586.app330167;

final class Radio65082$15 implements StreamStatusTask.DownloadListener {
    final Radio65082 val$radio;
    final AudioItem val$resolvedTrack;

    Radio65082$15(Radio65082 radio, AudioItem item) {
        this.val$radio = radio;
        this.val$resolvedTrack = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo downloadStream) {
        this.val$radio.showTrackInfo(this.val$resolvedTrack, downloadStream);
    }

    @Override
    public final void onError(String track, int numberRetries) {
        // Only codes -3 and -1 keep the URL that failed. Other codes are
        // ignored.
        if (numberRetries == -3 || numberRetries == -1) {
            this.val$radio.lastBadHtml = track;
        }
    }
}
