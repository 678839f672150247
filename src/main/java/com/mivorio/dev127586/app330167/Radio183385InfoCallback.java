/*
 * Receives a track-info lookup result for one AudioItem and fills the outer Radio183385's
 * track-info fields. The title and description come from the item. Artist, album and year come
 * from the TrackInfo, or are empty strings when it is null. It then refreshes the views, resets
 * the loading state and opens dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio183385InfoCallback implements InfoCallback {
    
    final Radio183385 outer;
    final AudioItem item;
    
    Radio183385InfoCallback(Radio183385 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio183385.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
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
        Radio183385.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Radio183385.resetLoadingState(outer);
        outer.showDialog(2);
    }
}
