/*
 * Receives one item's track-info lookup result and fills the Radio156013 track-info fields from it
 * before showing dialog 2. Title and description always come from the captured item, and the
 * Shoutcast field is always blanked.
 */
package com.mivorio.dev127586.app330167;

final  class Radio156013TrackInfoLoadListener implements InfoCallback {
	 
	 final Radio156013 radio;
	 final AudioItem item;
	 
	 Radio156013TrackInfoLoadListener(final Radio156013 radio, final AudioItem item) {
		 this.radio = radio;
		 this.item = item;
	 }

	 /**
	  * A null trackInfo still shows dialog 2, with empty artist, album and year. Dialog 3 is
	  * removed first.
	  */
	 @Override
	 public final void onTrackInfo(TrackInfo trackInfo) {
		 radio.removeDialog(3);
		 radio.clearTrackInfo();
		 
		 radio.trackInfoTitle = item.title;
		 if (trackInfo != null) {
			 radio.trackInfoArtist = trackInfo.artist;
			 radio.trackInfoAlbum = trackInfo.album;
			 radio.trackInfoYear = trackInfo.year;
		 }else {
			 radio.trackInfoArtist = "";
			 radio.trackInfoAlbum = "";
			 radio.trackInfoYear = "";
		 }
		 radio.trackInfoShoutcast = "";
		 radio.trackInfoDescription = item.description;
		 radio.updateTrackInfoDisplay();
				 
		 radio.showingTrackInfo = true;
		 // Unlike Radio156013TrackInfoFallback, prepareTrackInfoDialog runs here only after the
		 // fields are filled and showingTrackInfo is set.
		 radio.prepareTrackInfoDialog();
		 radio.showDialog(2);
	 }
}
