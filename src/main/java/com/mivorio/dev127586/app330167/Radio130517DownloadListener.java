/*
 * Routes a StreamStatusTask result for one item back to Radio130517. Stream info goes to
 * showTrackInfo with the item stored at construction, and onError can only update lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio130517DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio130517 radio;
    final AudioItem item;

    Radio130517DownloadListener(final Radio130517 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the URL. All other codes are ignored.
        if (code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER) {
            // A later qualifying error overwrites any URL kept earlier.
            radio.lastBadUrl = url;
        }
    }
}
