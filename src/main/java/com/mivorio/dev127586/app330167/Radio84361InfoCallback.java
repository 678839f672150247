/*
 * Receives a track-info lookup result for one AudioItem and shows it in the outer Radio84361. It
 * closes dialog 3 and resets the fields, then fills the title and description from the item and
 * the artist, album and year from trackInfo. It then refreshes and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio84361InfoCallback implements InfoCallback {
    final Radio84361 outer;
    final AudioItem item;

    Radio84361InfoCallback(Radio84361 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks the artist, album and year, so no values from an earlier track
        // are left behind.
        if (trackInfo != null) {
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
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoDialog();
        outer.showDialog(2);
    }
}
