package com.mivorio.dev127586.app330167;

/**
 * Forwards stream info or errors for one item to radio.
 */
final class Radio113706TrackDownloadListener implements StreamStatusTask.DownloadListener {
	final AudioItem item;

	Radio113706TrackDownloadListener(Radio113706 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);		
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only these error types keep the URL
		if (errorType == StreamStatusTask.ERROR_ANSWER
				|| errorType == StreamStatusTask.NO_ANSWER) {
			// Other error types leave the previously stored lastBadUrl unchanged.
			radio.lastBadUrl = url;
		}			
	}		
	
	private final Radio113706 radio;
}
