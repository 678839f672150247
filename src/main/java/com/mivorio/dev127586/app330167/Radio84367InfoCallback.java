/*
 * Receives fetched track info for an AudioItem and shows it in Radio84367's dialog 2, after
 * removing dialog 3 and cancelling the outstanding request.
 */
package com.mivorio.dev127586.app330167;


final class Radio84367InfoCallback implements InfoCallback {

	final Radio84367 outer;
	final AudioItem item;

	Radio84367InfoCallback(Radio84367 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings keep the previous track's artist, album and year from carrying
			// over.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, and the description comes from the item, not the
		// track info.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
