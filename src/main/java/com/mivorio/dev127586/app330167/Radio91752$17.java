package com.mivorio.dev127586.app330167;

final class Radio91752$17 implements Runnable {
	
	final Radio91752 radio;
	final AudioItem item;
	
	Radio91752$17(Radio91752 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(
				3);
		Radio91752.access$5200(radio);
		// Same steps as the info callback with no track info, except access$5400 runs before the
		// fields are set.
		Radio91752.access$5400(radio);
		(radio).nowPlayingItemTitle = item.title;
		(radio).nowPlayingArtist = "";
		(radio).nowPlayingTitle = "";
		(radio).nowPlayingAlbum = "";
		(radio).nowPlayingComment = "";
		(radio).nowPlayingUrl = item.url;
		Radio91752.access$5000(radio);
		(radio).nowPlayingShown = true;
		radio.showDialog(
				2);
	}

}
