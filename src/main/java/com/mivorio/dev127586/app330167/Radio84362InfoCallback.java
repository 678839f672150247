/*
 * Handles track info for one AudioItem. It removes dialog 3 and the track-info handler, and copies
 * the item's title and description, plus artist, album and year, into Radio84362. It then applies
 * them with setTrackInfo, stops the progress indicator and shows dialog 2. A null TrackInfo blanks
 * artist, album and year, and the shoutcast field is always blanked.
 */
package com.mivorio.dev127586.app330167;

final class Radio84362InfoCallback implements com.mivorio.dev127586.app330167.InfoCallback {
	final AudioItem item;
	final Radio84362 radio;

	Radio84362InfoCallback(Radio84362 activity, AudioItem audioItem) { radio = activity; item = audioItem; }

				@Override
				public final void onTrackInfo(TrackInfo trackInfo) {
					radio.removeDialog(3);
					radio.removeTrackInfoHandler();
					radio.trackInfoTitle = item.title;
					if (trackInfo != null) {
						radio.trackInfoArtist = trackInfo.artist;
						radio.trackInfoAlbum = trackInfo.album;
						radio.trackInfoYear = trackInfo.year;
					} else {
						radio.trackInfoArtist =
							radio.trackInfoAlbum =
							radio.trackInfoYear = "";
					}

					radio.trackInfoShoutcast = "";
					radio.trackInfoDescription =
						item.description;
					radio.setTrackInfo();
					radio.showingTrackInfo = true;
					radio.stopProgress();
					radio.showDialog(2);
		}
}
