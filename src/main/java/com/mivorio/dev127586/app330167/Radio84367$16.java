package com.mivorio.dev127586.app330167;


final class Radio84367$16 implements TrackInfoCallback {

	final Radio84367 outer;
	final AudioItem item;

	Radio84367$16(Radio84367 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the pending request dropped before the fields are filled and
		// dialog 2 is shown.
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackArtworkUrl = trackInfo.artworkUrl;
		} else {
			// Empty strings keep the previous track's artist, album and artwork from carrying
			// over.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackArtworkUrl = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();
		// Set after updateTrackInfo and before dialog 2 is shown.
		outer.trackInfoReady = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
