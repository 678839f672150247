/*
 * Relays stream-check results for one audio item to the radio screen: some error codes record the
 * failing URL on it, and stream details are shown against the item captured at construction.
 */
package com.mivorio.dev127586.app330167;

final class Radio130521DownloadListener
	implements StreamStatusTask.DownloadListener
{

	 Radio130521DownloadListener(Radio130521 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

	@Override
	public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the text in lastBadUrl. Other codes are ignored.
        if (code == StreamStatusTask.ERROR_ANSWER || code == StreamStatusTask.NO_ANSWER)
        {
            radio.lastBadUrl = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    private final Radio130521 radio;
    private final AudioItem item;
}
