/*
 * Shows the track-info dialog for one AudioItem without any looked-up details. It takes the title
 * and description from the item, leaves the other fields empty, refreshes the views, marks the
 * info as showing and opens dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio183385ShowInfoRunnable implements Runnable {
    
    final Radio183385 outer;
    final AudioItem item;
    
    Radio183385ShowInfoRunnable(Radio183385 radio,  AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio183385.clearTrackInfo(outer);
        Radio183385.resetLoadingState(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio183385.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
