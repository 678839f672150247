/*
 * Connects a stream status check for one AudioItem back to the Radio131162 screen: stream info is
 * shown for that item, and the URL is stored on the radio when the stream gives an error answer or
 * no answer.
 */
package com.mivorio.dev127586.app330167;

final class Radio131162DownloadListener implements StreamStatusTask.DownloadListener
{
	final Radio131162 radio;
	final AudioItem item;
	
	Radio131162DownloadListener(Radio131162 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo si)
	{
		radio.showTrackInfo(item, si);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// remember the URL for these error codes
		if ((errorCode == StreamStatusTask.ERROR_ANSWER) || (errorCode == StreamStatusTask.NO_ANSWER))
		{
			radio.lastFailedUrl = url;
		}
	}
}
