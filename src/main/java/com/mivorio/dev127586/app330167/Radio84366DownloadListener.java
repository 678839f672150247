/*
 * Passes one audio item's stream status result to its Radio84366 screen. On a failed fetch the
 * task calls onError before onStreamInfo, so lastBadUrl is already set when showTrackInfo gets
 * StreamInfo.empty().
 */
package com.mivorio.dev127586.app330167;

final class Radio84366DownloadListener implements StreamStatusTask.DownloadListener {
	Radio84366DownloadListener(Radio84366 activity, AudioItem audioItem) {
		this.radio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}
	
	@Override
	public final void onError(String url, int result) {
		// Only result codes -3 and -1 store the URL. Any other code leaves lastBadUrl
		// unchanged.
		if (result == StreamStatusTask.ERROR_ANSWER) {
			this.radio.lastBadUrl = url;
		}
		else if (result == StreamStatusTask.NO_ANSWER) {
			this.radio.lastBadUrl = url;
		}
	}

	final Radio84366 radio;
	final AudioItem item;
}
