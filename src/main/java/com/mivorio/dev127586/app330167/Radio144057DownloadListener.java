package com.mivorio.dev127586.app330167;

final class Radio144057DownloadListener implements StreamStatusTask.DownloadListener {
	final Radio144057 radio;
	final AudioItem item;

	Radio144057DownloadListener(Radio144057 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url in lastBadStatusUrl; every other status code is dropped.
		if ((code == StreamStatusTask.ERROR_ANSWER) || (code == StreamStatusTask.NO_ANSWER))
			radio.lastBadStatusUrl = url;
	}
}
