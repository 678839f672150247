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
		Radio84366.access$5200(this.this$0);
		Radio84366.access$5400(this.this$0);
		this.this$0.infoItemTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoTitle = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoComment = "";
		this.this$0.infoItemDescription = this.item.description;
		Radio84366.access$5000(this.this$0);
		// Set before showDialog(2) so the dialog is built from these fields.
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}

	final /* synthetic */ Radio84366 this$0;
	final /* synthetic */ AudioItem item;
}
