/*
 * StreamStatusTask listener that passes resolved stream info to owner.showTrackInfo for the item,
 * and on an error records the failing location in owner.lastFailedUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio144050TrackResolveListener implements StreamStatusTask.DownloadListener {
    final Radio144050 owner;
    final AudioItem item;

    Radio144050TrackResolveListener(Radio144050 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String location, int result) {
        // Only ERROR_ANSWER and NO_ANSWER record the location; any other result code leaves
        // lastFailedUrl unchanged and shows nothing.
        switch (result) {
        case StreamStatusTask.ERROR_ANSWER:
        case StreamStatusTask.NO_ANSWER:
            owner.lastFailedUrl = location;
            break;
        }
    }
}
