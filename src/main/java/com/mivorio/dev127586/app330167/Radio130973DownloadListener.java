package com.mivorio.dev127586.app330167;

/**
 * Stream-info callback bound to one radio and item; a result is handed to the radio.
 */
final class Radio130973DownloadListener
implements StreamStatusTask.DownloadListener
{
	final Radio130973 radio;
	final AudioItem item;

	Radio130973DownloadListener(Radio130973 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	final public void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	final public void onError(String url, int errType)
	{
		// Only these two error types keep the URL in lastBadUrl; other errors are dropped.
		if (errType == StreamStatusTask.ERROR_ANSWER || errType == StreamStatusTask.NO_ANSWER)
			this.radio.lastBadUrl = url;
	}
}
