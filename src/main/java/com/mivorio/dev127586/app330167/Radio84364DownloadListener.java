package com.mivorio.dev127586.app330167;

/**
 * A download listener bound to one AudioItem. For result codes other than -3 and -1, lastUrl
 * keeps its previous value.
 */
final class Radio84364DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio84364 owner;
    final AudioItem item;

    Radio84364DownloadListener(Radio84364 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Keep the URL only for result codes -3 and -1.
        if (resultCode == StreamStatusTask.ERROR_ANSWER || resultCode == StreamStatusTask.NO_ANSWER) {
            this.owner.lastUrl = url;
        }
    }
}
