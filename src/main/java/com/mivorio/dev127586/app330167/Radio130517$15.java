package com.mivorio.dev127586.app330167;

final class Radio130517$15 implements StreamStatusTask.DownloadListener {
    final Radio130517 this$0;
    final AudioItem val$item;

    Radio130517$15(final Radio130517 radio, final AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message. All other codes are ignored.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = message;
        }
    }
}
