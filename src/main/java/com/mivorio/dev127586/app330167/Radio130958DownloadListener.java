/*
 * Connects one item's StreamStatusTask lookup to Radio130958. Stream info goes, with the stored
 * item, to showTrackInfo, and errors can only set lastBadUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio130958DownloadListener
	implements StreamStatusTask.DownloadListener
{
	private final Radio130958 owner;
	private final AudioItem item;
	
	Radio130958DownloadListener(Radio130958 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo icecastInfo)
	{
		owner.showTrackInfo(item, icecastInfo);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the URL. Other error codes are ignored.
		if (errorCode == StreamStatusTask.ERROR_ANSWER || errorCode == StreamStatusTask.NO_ANSWER) 
		{
			// Each qualifying error replaces the URL kept before.
			owner.lastBadUrl = url;
		}
	}
}
