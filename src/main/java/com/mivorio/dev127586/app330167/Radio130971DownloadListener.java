package com.mivorio.dev127586.app330167;

final class Radio130971DownloadListener implements StreamStatusTask.DownloadListener {
	final Radio130971 activity;
	final AudioItem item;

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL on the activity. Other errors are ignored.
		if (code == StreamStatusTask.ERROR_ANSWER ||
				code == StreamStatusTask.NO_ANSWER) {
			activity.lastBadUrl = url;
		}
	}

	Radio130971DownloadListener(Radio130971 radio, AudioItem audiotem) {
		super();
		activity = radio;
		item = audiotem;
	}
}
