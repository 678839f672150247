/*
 * Fills the activity's track-info fields and shows dialog 2 after dismissing dialog 3. Title and
 * description always come from the item; artist, album and year come from the result, or become
 * empty strings when it is null.
 */
package com.mivorio.dev127586.app330167;

final class Radio130963InfoCallback implements InfoCallback {
	final Radio130963 radio;
	final AudioItem item;
	
	Radio130963InfoCallback(Radio130963 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoUi();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
