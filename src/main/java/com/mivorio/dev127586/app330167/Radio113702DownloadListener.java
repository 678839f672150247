/*
 * Routes a StreamStatusTask's outcome for one AudioItem to a Radio113702. Stream info goes with
 * the item to showTrackInfo, and an ERROR_ANSWER or NO_ANSWER error stores the URL in lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio113702DownloadListener implements StreamStatusTask.DownloadListener {

final Radio113702 radio;
final AudioItem item;

Radio113702DownloadListener(Radio113702 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
}

@Override
public final void onStreamInfo(StreamInfo streamInfo) {                
    radio.showTrackInfo(this.item, streamInfo );
}

@Override
public final void onError(String badUrl, int code) {
    // Only codes -3 and -1 store the URL. Other codes are ignored.
    if (code == StreamStatusTask.ERROR_ANSWER) {
        radio.lastBadUrl = badUrl;
    } else if (code == StreamStatusTask.NO_ANSWER) {
        radio.lastBadUrl = badUrl;
    }
}
}
