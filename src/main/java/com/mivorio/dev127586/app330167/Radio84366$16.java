package com.mivorio.dev127586.app330167;

final class Radio84366$16 implements InfoCallback {
	Radio84366$16(Radio84366 activity, final AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Radio84366.access$5200(this.this$0);
		this.this$0.infoItemTitle = this.item.title;
		// With no track info the fields are blanked, so no values from an earlier item are shown.
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoTitle = trackInfo.title;
			this.this$0.infoAlbum = trackInfo.album;
		}
		else {
			this.this$0.infoArtist = "";
			this.this$0.infoTitle = "";
			this.this$0.infoAlbum = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoItemDescription = this.item.description;
		Radio84366.access$5000(this.this$0);
		// trackInfoReady is set before showDialog(2) so the dialog finds the fields already
		// filled.
		this.this$0.trackInfoReady = true;
		Radio84366.access$5400(this.this$0);
		this.this$0.showDialog(2);
    }

	final /* synthetic */ Radio84366 this$0;
	final /* synthetic */ AudioItem item;
}
