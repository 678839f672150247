package com.mivorio.dev127586.app330167;

final class Radio53458InfoCallback implements InfoCallback {
	final Radio53458 outer;

	Radio53458InfoCallback(final Radio53458 radio, final AudioItem audioItem) {
		item = audioItem;
		outer = radio;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		// Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
		// year fall back to empty strings.
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		// The flag is set before refreshTrackInfo runs, so the refresh sees the prepared fields.
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}
}
