package com.mivorio.dev127586.app330167;

final class Radio53465ShowInfoRunnable implements Runnable {
final Radio53465 outer;
final AudioItem item;

Radio53465ShowInfoRunnable(final Radio53465 outer, final AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
}

@Override
public final void run() {
    // Fallback with no track info: it fills the same fields as the InfoCallback path, but
    // showTrackInfoPanel runs before the fields are set rather than after.
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.showTrackInfoPanel();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
}
}
