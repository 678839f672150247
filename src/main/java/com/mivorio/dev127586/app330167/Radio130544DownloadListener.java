/*
 * Forwards stream info for one AudioItem to the activity's showTrackInfo. It records the URL in
 * lastBadUrl when a download ends in ERROR_ANSWER or NO_ANSWER.
 */
package com.mivorio.dev127586.app330167;

final class Radio130544DownloadListener
	implements StreamStatusTask.DownloadListener {

	Radio130544DownloadListener(Radio130544 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Any other error code is ignored and leaves lastBadUrl as it was.
		if((errorCode == StreamStatusTask.ERROR_ANSWER)
				||
			(errorCode == StreamStatusTask.NO_ANSWER)
		) {
			radio.lastBadUrl = url;
		}
	}
	
	final Radio130544 radio;
	final AudioItem item;
}
