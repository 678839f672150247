/*
 * Fills the radio's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, with the same timer and dialog steps as Radio130527InfoCallback, except that the
 * dialog is reset before the fields are set.
 */
package com.mivorio.dev127586.app330167;

final class Radio130527ShowInfoRunnable
    implements Runnable
{

    final Radio130527 radio;
    final AudioItem item;

    Radio130527ShowInfoRunnable(Radio130527 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoTimers();
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.initTrackInfoTimers();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
