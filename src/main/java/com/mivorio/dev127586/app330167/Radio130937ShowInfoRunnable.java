/*
 * Shows the track info dialog for an item without lookup data: title and description come from the
 * item and all other fields are blank. The dialog is prepared before the fields are filled, and
 * the views are refreshed before dialog 2 is shown.
 */
package com.mivorio.dev127586.app330167;

final class Radio130937ShowInfoRunnable
    implements Runnable
{

    final Radio130937 radio;
    final AudioItem currentItem;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoLoading();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = currentItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = currentItem.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio130937ShowInfoRunnable(Radio130937 radio, AudioItem item)
    {
        this.radio = radio;
        currentItem = item;
    }
}
