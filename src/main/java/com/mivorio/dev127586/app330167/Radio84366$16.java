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
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.item.title;
		// With no track info the fields are blanked, so no values from an earlier item are shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoYear = trackInfo.year;
			this.this$0.trackInfoAlbum = trackInfo.album;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoYear = "";
			this.this$0.trackInfoAlbum = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.refreshTrackInfoView();
		// showingTrackInfo is set before showDialog(2) so the dialog finds the fields already
		// filled.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackDialog();
		this.this$0.showDialog(2);
    }

	final /* synthetic */ Radio84366 this$0;
	final /* synthetic */ AudioItem item;
}
