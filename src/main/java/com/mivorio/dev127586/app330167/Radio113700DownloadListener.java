/*
 * Receives a StreamStatusTask's results for one AudioItem on behalf of a Radio113700. Stream info
 * is passed with the item to updateTrackInfo. Errors with status ERROR_ANSWER or NO_ANSWER record
 * the failing URL in the radio's lastUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio113700DownloadListener implements StreamStatusTask.DownloadListener {
	
	final AudioItem item;
	
	Radio113700DownloadListener(final Radio113700 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		this.radio.updateTrackInfo(this.item, streamInfo);
	}
	
	@Override
	public final void onError(final String url, final int responseStatus) {
		// Only statuses -3 and -1 record the URL; every other status leaves lastUrl unchanged.
		if (responseStatus == StreamStatusTask.ERROR_ANSWER || responseStatus == StreamStatusTask.NO_ANSWER) {
			this.radio.lastUrl = url;
		}
	}
	
	final Radio113700 radio;
}
