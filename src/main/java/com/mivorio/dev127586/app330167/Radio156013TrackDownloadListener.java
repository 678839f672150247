package com.mivorio.dev127586.app330167;

/**
 * Receives the stream info of a track and the URL of failed downloads.
 */
 final class Radio156013TrackDownloadListener implements StreamStatusTask.DownloadListener {
  
	final Radio156013 radio; 
	final AudioItem item;
 
	Radio156013TrackDownloadListener(final Radio156013 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	 
	 @Override
	 public final void onError(String url, int reason) {
		 // The URL is kept only for reasons -3 and -1; any other reason leaves lastBadUrl
		 // unchanged.
		 if (reason == StreamStatusTask.ERROR_ANSWER ||
				 reason == StreamStatusTask.NO_ANSWER) {
			 
			 radio.lastBadUrl = url;
			
		 }
	 }
	 
	 @Override
	 public final void onStreamInfo(StreamInfo streamInfo) {
		 radio.showTrackInfo(item, streamInfo);
	 }
}
