/*
 * Passes a StreamStatusTask download result for one AudioItem to Radio53464: stream info reaches
 * showTrackInfo, and two error codes store the URL.
 */
package com.mivorio.dev127586.app330167;

final class Radio53464DownloadListener
	implements StreamStatusTask.DownloadListener
{
	final Radio53464 outer;
	final AudioItem item;

	Radio53464DownloadListener(Radio53464 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		outer.showTrackInfo(item, streamInfo);
	}

	/**
	 * Only codes -3 and -1 keep the URL; all other codes are ignored.
	 */
	@Override
	public final void onError(String url, int errorCode)
	{
		// The early return leaves lastBadUrl unchanged for any other code, so it keeps the latest
		// qualifying URL.
		if (errorCode != StreamStatusTask.ERROR_ANSWER && errorCode != StreamStatusTask.NO_ANSWER) {
	        return;
		}
		outer.lastBadUrl = url;
	}
}
