package com.mivorio.dev127586.app330167;

/**
 * Reports stream info lookups for one item back to the activity.
 */
final class Radio130963DownloadListener implements StreamStatusTask.DownloadListener {
    final Radio130963 radio;
    final AudioItem item;
    Radio130963DownloadListener(Radio130963 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }

	/**
	 * Passes the retrieved stream info on to the activity.
	 * @param streamInfo the retrieved StreamInfo
	 */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// Passes both the item and its stream info on.
		radio.showTrackInfo(item, streamInfo);
	}

	/**
	 * Remembers the URL for the error codes -3 and -1.
	 * @param url the URL that was requested
	 * @param a_errorCode the error code
	 */
	@Override
	public final void onError(String url, int a_errorCode) {
		// Only these two codes record the URL. Other error codes are ignored.
		if ((a_errorCode == StreamStatusTask.ERROR_ANSWER) || (a_errorCode == StreamStatusTask.NO_ANSWER)) {
			radio.lastBadUrl = url;
		}
	}
}
