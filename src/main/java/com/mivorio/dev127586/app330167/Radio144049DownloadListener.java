/*
 * Passes stream-status results for one AudioItem to Radio144049. Stream info is shown for that
 * item, and two failure codes store the URL in lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio144049DownloadListener implements StreamStatusTask.DownloadListener
{
	final Radio144049 radio;
	final AudioItem item;

	Radio144049DownloadListener(Radio144049 radio, AudioItem item)
	{
		this.radio = radio;
		this.item=item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		this.radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only failure codes -3 and -1 keep the URL; other failures leave lastBadUrl
		// unchanged.
		if (error == StreamStatusTask.ERROR_ANSWER || error == StreamStatusTask.NO_ANSWER)
			this.radio.lastBadUrl = url;
	}
}
