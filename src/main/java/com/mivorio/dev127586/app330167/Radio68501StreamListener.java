package com.mivorio.dev127586.app330167;

final class Radio68501StreamListener implements StreamStatusTask.DownloadListener {
private final Radio68501 owner;
private final AudioItem item;

@Override
public final void onStreamInfo(StreamInfo streamInfo) {
    owner.showTrackInfo(item, streamInfo);
    
}
@Override
public final void onError(String url, int responseCode) {
    // Only response codes -3 and -1 keep the URL, in owner.lastBadUrl. Other codes are
    // ignored.
    switch (responseCode) {
        case StreamStatusTask.ERROR_ANSWER :
        case StreamStatusTask.NO_ANSWER :
            owner.lastBadUrl = url;
            break;
        default:
    }
}

Radio68501StreamListener(Radio68501 owner, 
		AudioItem item) {
	this.owner = owner;
	this.item = item;
}
} 
// end of class
