/*
 * Shows dialog 2 for one AudioItem using only its title and description: calls
 * stopTrackInfoLookup, prepares the dialog, blanks the other fields, calls updateTrackInfo and
 * sets showingTrackInfo.
 */
package com.mivorio.dev127586.app330167;

final class Radio68465ShowInfoRunnable implements Runnable
{
    final Radio68465 outer;
    final AudioItem item;

    Radio68465ShowInfoRunnable(Radio68465 radio, AudioItem item)
    {
        super();
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback used when no track info arrives: only the item's title and description are shown.
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        // Prepared before the fields are written here, whereas Radio68465InfoCallback calls it
        // last, after updateTrackInfo.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
