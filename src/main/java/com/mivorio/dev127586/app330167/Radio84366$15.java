package com.mivorio.dev127586.app330167;

final class Radio84366$15 implements StreamInfoTask2.DownloadListener {
	Radio84366$15(Radio84366 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(StreamInfo streamInfo) {
		Radio84366.access$3100(this.this$0, this.item, streamInfo);
	}
	
	@Override
	public final void onDownloadStatus(String somethingWentWrong, int result) {
		// Only result codes -3 and -1 store the message. Any other code leaves streamInfoMessage
		// unchanged.
		if (result == -3) {
			this.this$0.streamInfoMessage = somethingWentWrong;
		}
		else if (result == -1) {
			this.this$0.streamInfoMessage = somethingWentWrong;
		}
	}

	final /* synthetic */ Radio84366 this$0;
	final /* synthetic */ AudioItem item;
}
