/*
 * Passes stream details for one audio item to its owner, and on ERROR_ANSWER or NO_ANSWER records
 * the failing URL in owner.lastBadUrl; other error codes are ignored.
 */
package com.mivorio.dev127586.app330167;

final class Radio130965TrackDownloadListener implements StreamStatusTask.DownloadListener
{
	final Radio130965	owner;
	final AudioItem		item;

	Radio130965TrackDownloadListener(Radio130965 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Keep the URL for these error codes.
		switch (error)
		{
			case StreamStatusTask.ERROR_ANSWER:
			case StreamStatusTask.NO_ANSWER:
			{
				owner.lastBadUrl = url;
			}
			break;
		}
	}
}
