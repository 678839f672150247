package com.mivorio.dev127586.app330167;

final class Radio84366$15 implements StreamStatusTask.DownloadListener {
	Radio84366$15(Radio84366 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.this$0.showTrackInfo(this.item, streamInfo);
	}
	
	@Override
	public final void onError(String somethingWentWrong, int result) {
		// Only result codes -3 and -1 store the message. Any other code leaves lastBadHtml
		// unchanged.
		if (result == -3) {
			this.this$0.lastBadHtml = somethingWentWrong;
		}
		else if (result == -1) {
			this.this$0.lastBadHtml = somethingWentWrong;
		}
	}

	final /* synthetic */ Radio84366 this$0;
	final /* synthetic */ AudioItem item;
}
