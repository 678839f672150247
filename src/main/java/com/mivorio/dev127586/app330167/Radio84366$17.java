package com.mivorio.dev127586.app330167;

final class Radio84366$17 implements Runnable {
	Radio84366$17(Radio84366 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Does the same as the null track info case of the info callback: only the item's own
		// title and description are shown.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.prepareTrackDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.refreshTrackInfoView();
		// Set before showDialog(2) so the dialog is built from these fields.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final /* synthetic */ Radio84366 this$0;
	final /* synthetic */ AudioItem item;
}
