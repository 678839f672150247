/*
 * Sends one audio item's stream status to Radio91752.showTrackInfo, and records the stream URL
 * when the server gave no answer (-1) or an error answer (-3).
 */
package com.mivorio.dev127586.app330167;

final class Radio91752DownloadListener implements StreamStatusTask.DownloadListener {
	
	final Radio91752 radio;
	final AudioItem item;

	Radio91752DownloadListener(Radio91752 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		// After a failure this is StreamInfo.empty(), arriving just after onError has set
		// lastBadUrl.
		radio.showTrackInfo(
				item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the url; other codes are ignored.
		if(errorCode==StreamStatusTask.ERROR_ANSWER || errorCode==StreamStatusTask.NO_ANSWER) {
			radio.lastBadUrl = url;
		}
	}
}
