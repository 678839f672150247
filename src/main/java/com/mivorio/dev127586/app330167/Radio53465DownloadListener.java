/*
 * Receives stream-status callbacks for one AudioItem on behalf of Radio53465, passing stream info
 * to showTrackInfo.
 */
package com.mivorio.dev127586.app330167;

final class Radio53465DownloadListener implements StreamStatusTask.DownloadListener {
final Radio53465 outer;
final AudioItem item;

Radio53465DownloadListener(final Radio53465 outer, final AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
}

@Override
public final void onStreamInfo(final StreamInfo info) {
    this.outer.showTrackInfo(this.item, info);
}

@Override
public final void onError(final String url, final int code) {
    // Only these two codes record the URL in lastBadUrl; other codes leave it unchanged.
    if (code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER) {
        this.outer.lastBadUrl = url;
    }
}
}
