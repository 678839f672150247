/*
 * Fills the activity's track-info fields from the stored item and the looked-up TrackInfo, then
 * removes one dialog, shows another and refreshes the playback UI.
 */
package com.mivorio.dev127586.app330167;

final class Radio130971InfoCallback implements InfoCallback {
	final Radio130971 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.dismissWaitingForTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year instead of keeping values from an earlier
		// track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clearItemsSelection();
		activity.showingTrackInfo = true;
		activity.syncPlaybackUi();
		activity.showDialog(2);
	}

	Radio130971InfoCallback(Radio130971 radio, AudioItem audiotem) {
		super();
		activity = radio;
		item = audiotem;
	}
}
