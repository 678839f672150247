/*
 * Fills Radio53465's track-info fields for one AudioItem from a TrackInfo result, then refreshes
 * the views, shows the track-info panel and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev127586.app330167;

final class Radio53465InfoCallback implements InfoCallback {
final Radio53465 outer;
final AudioItem item;

Radio53465InfoCallback(final Radio53465 outer, final AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
}

@Override
public final void onTrackInfo(final TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // A null result still shows the panel, with empty artist, album and year; the title and
    // description come from the item in both cases.
    if (trackInfo != null) {
        this.outer.trackInfoArtist = trackInfo.artist;
        this.outer.trackInfoAlbum = trackInfo.album;
        this.outer.trackInfoYear = trackInfo.year;
    }
    else {
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showTrackInfoPanel();
    this.outer.showDialog(2);
}
}
