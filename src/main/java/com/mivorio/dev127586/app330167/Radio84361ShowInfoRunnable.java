/*
 * Shows dialog 2 for an AudioItem using only its title and description, blanking every other
 * track-info field. Unlike the info callback, it calls updateTrackInfoDialog before these fields
 * are assigned.
 */
package com.mivorio.dev127586.app330167;

final class Radio84361ShowInfoRunnable implements Runnable {
    final Radio84361 outer;
    final AudioItem item;

    Radio84361ShowInfoRunnable (Radio84361 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
		outer.updateTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = ""; 
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
