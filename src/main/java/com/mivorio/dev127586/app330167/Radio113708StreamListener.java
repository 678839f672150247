/*
 * Receives a StreamStatusTask lookup result for one audio item. Stream info goes, with that item,
 * to the radio's showTrackInfo. A qualifying error stores its URL in lastTrackUrl.
 */
package com.mivorio.dev127586.app330167;

final class Radio113708StreamListener implements
		StreamStatusTask.DownloadListener {

	Radio113708StreamListener(
			final Radio113708 radio, final AudioItem item
	) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 store the URL. Every other code is ignored.
		switch (code) {
		case StreamStatusTask.ERROR_ANSWER:
		case StreamStatusTask.NO_ANSWER:
			radio.lastTrackUrl = url;
			break;
		}
	}

	final Radio113708 radio;
	final AudioItem item;

}
