package com.mivorio.dev127586.app330167;

final class Radio53458ShowInfoRunnable implements Runnable {
	final Radio53458 outer;

	Radio53458ShowInfoRunnable(final Radio53458 radio, final AudioItem audioItem) {
		item = audioItem;
		outer = radio;
	}

	final AudioItem item;

	/**
	 * Fills the fields with only title and description. Unlike the info callback, refreshTrackInfo
	 * runs before the fields are set.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.refreshTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
