package com.mivorio.dev127586.app330167;

final class Radio91752ShowInfoRunnable implements Runnable {
	
	final Radio91752 radio;
	final AudioItem item;
	
	Radio91752ShowInfoRunnable(Radio91752 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(
				3);
		radio.resetTrackInfo();
		// Same steps as the info callback with no track info, except prepareTrackDialog runs before the
		// fields are set.
		radio.prepareTrackDialog();
		(radio).trackInfoTitle = item.title;
		(radio).trackInfoArtist = "";
		(radio).trackInfoYear = "";
		(radio).trackInfoAlbum = "";
		(radio).trackInfoShoutcast = "";
		(radio).trackInfoDescription = item.description;
		radio.refreshTrackInfoView();
		(radio).showingTrackInfo = true;
		radio.showDialog(
				2);
	}

}
