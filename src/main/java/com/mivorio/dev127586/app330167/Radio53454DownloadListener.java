package com.mivorio.dev127586.app330167;

final class Radio53454$15 implements StreamStatusTask.DownloadListener {
    final /* synthetic */ Radio53454 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio53454$15(Radio53454 radio53454, AudioItem audioItem) {
        this$0 = radio53454;
        val$item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only status codes -3 and -1 keep the returned html; other errors are dropped.
        if (status == -3 || status == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
