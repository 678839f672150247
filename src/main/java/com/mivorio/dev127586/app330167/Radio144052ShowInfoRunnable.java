/*
 * Shows the info dialog for an AudioItem without any looked-up details: it closes dialog 3, clears
 * the pending lookup, sets title and description from the item, blanks the other track-info fields
 * and opens dialog 2 with showingInfo on.
 */
package com.mivorio.dev127586.app330167;

final class Radio144052ShowInfoRunnable
    implements Runnable
{

    final Radio144052 radio;
    final AudioItem item;

    Radio144052ShowInfoRunnable(Radio144052 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingInfoItem = null;
        radio.refreshPlayback();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshPlayback();
        radio.showingInfo = true;
        radio.showDialog(2);
    }
}
