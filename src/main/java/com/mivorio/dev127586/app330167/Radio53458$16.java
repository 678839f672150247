package com.mivorio.dev127586.app330167;

final class Radio53458$16 implements InfoCallback {
	final Radio53458 outer;

	Radio53458$16(final Radio53458 radio, final AudioItem audioItem) {
		item = audioItem;
		outer = radio;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		// Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
		// genre fall back to empty strings.
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.infoTitle = item.title;
		if(trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.applyTrackInfo();
		// The flag is set before refreshTrackInfo runs, so the refresh sees the prepared fields.
		outer.trackInfoReady = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}
}
