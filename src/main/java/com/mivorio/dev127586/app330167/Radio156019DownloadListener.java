package com.mivorio.dev127586.app330167;

final class Radio156019DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio156019 owner;
    final AudioItem item;
    
    Radio156019DownloadListener(Radio156019 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onStreamInfo(StreamInfo result) {
		owner.showTrackInfo(item, result);
	}

	/**
	 * Any other status leaves the previously kept URL in place.
	 */
	@Override
	public final void onError(String url, int status) {
		// Keep the URL for these two error codes
		switch (status) {
		case StreamStatusTask.ERROR_ANSWER : {
			owner.lastBadUrl = url; 
		} break;
		case StreamStatusTask.NO_ANSWER : {
			owner.lastBadUrl = url; 
		} break;
		}
	}
}
