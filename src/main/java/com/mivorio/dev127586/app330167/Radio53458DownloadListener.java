/*
 * Forwards a StreamStatusTask download result for one AudioItem to Radio53458, passing stream info
 * to showTrackInfo and recording the URL for two error codes.
 */
package com.mivorio.dev127586.app330167;

final class Radio53458DownloadListener implements StreamStatusTask.DownloadListener {
	final Radio53458 outer;

	Radio53458DownloadListener(final Radio53458 radio, final AudioItem audioItem) {
		item = audioItem;
		outer = radio;
	}

	/**
	 * Declared after the constructor, but it is still assigned there like the other field.
	 */
	final AudioItem item;

	@Override
	public final void onError(String url, int code){
		// Only codes -3 and -1 store the URL. Every other code is ignored.
		if (code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER) {
			outer.lastBadUrl = url;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo){
		outer.showTrackInfo(item, streamInfo);
	}
}
