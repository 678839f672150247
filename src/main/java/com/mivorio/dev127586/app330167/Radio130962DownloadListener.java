package com.mivorio.dev127586.app330167;

final class Radio130962DownloadListener implements StreamStatusTask.DownloadListener {

	final private AudioItem item;
	final private Radio130962 radio;	
	
	Radio130962DownloadListener(Radio130962 rad, AudioItem currentItem) {
		radio = rad;
		item = currentItem;
}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 store the URL in lastBadUrl. Other errors are ignored
		// here.
		switch (errorCode) {
			case StreamStatusTask.ERROR_ANSWER:
			case StreamStatusTask.NO_ANSWER:
				radio.lastBadUrl = url;
		}		
	}
		
}
