package com.mivorio.dev127586.app330167;

final class Radio65082$15 implements TrackResolver.DownloadListener {
    final Radio65082 val$radio;
    final AudioItem val$resolvedTrack;

    Radio65082$15(Radio65082 radio, AudioItem item) {
        this.val$radio = radio;
        this.val$resolvedTrack = item;
    }

    @Override
    public final void onStreamReady(StreamInfo downloadStream) {
        Radio65082.access$3100(this.val$radio, this.val$resolvedTrack, downloadStream);
    }

    @Override
    public final void onStatus(String track, int numberRetries) {
        // Only codes -3 and -1 store the track as the stream error message. Other codes are
        // ignored.
        if (numberRetries == -3 || numberRetries == -1) {
            this.val$radio.streamErrorMessage = track;
        }
    }
}
