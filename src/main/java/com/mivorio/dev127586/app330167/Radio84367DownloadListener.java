/*
 * Hands one audio item's StreamStatusTask result to its Radio84367 screen. The task calls onError
 * before onStreamInfo, so after a failed fetch lastBadUrl holds the URL by the time showTrackInfo
 * receives StreamInfo.empty().
 */
package com.mivorio.dev127586.app330167;


final class Radio84367DownloadListener implements StreamStatusTask.DownloadListener {

	final Radio84367 outer;
	final AudioItem item;

	Radio84367DownloadListener(Radio84367 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL. Other error codes leave lastBadUrl unchanged.
		if (errorCode == StreamStatusTask.ERROR_ANSWER || errorCode == StreamStatusTask.NO_ANSWER) {
			outer.lastBadUrl = url;
		}
	}
}
