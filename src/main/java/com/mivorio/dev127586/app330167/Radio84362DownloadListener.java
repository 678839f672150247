package com.mivorio.dev127586.app330167;

/**
 * On success it shows track info for the item; errors only record the URL.
 */
final class Radio84362DownloadListener implements StreamStatusTask.DownloadListener {
	final AudioItem item;
	final Radio84362 radio;

	Radio84362DownloadListener(Radio84362 activity, AudioItem audioItem) { radio = activity; item = audioItem;  }

			    			@Override
    			public final void onStreamInfo(StreamInfo streamInfo) {
    			    radio.showTrackInfo(item, streamInfo);
    			}

    			@Override
    			public final void onError(String url, int httpStatus) {
				  // Only these error codes keep the last URL
				  if (httpStatus == StreamStatusTask.ERROR_ANSWER ||
					  httpStatus == StreamStatusTask.NO_ANSWER) {
					  radio.lastBadUrl = url;
    			}
	}
}
