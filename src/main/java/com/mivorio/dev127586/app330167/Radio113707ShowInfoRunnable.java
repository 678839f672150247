/*
 * Shows the track-info dialog for an item without tags, with the title and description from the
 * item and artist, album, year and shoutcast empty.
 */
package com.mivorio.dev127586.app330167;

final class Radio113707ShowInfoRunnable
    implements Runnable
{

    final Radio113707 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(Radio113707.PROGRESS_DIALOG);
        radio.resetTrackInfo();
        // Unlike the callback, this updates the playback UI before the fields are filled and
        // before showingTrackInfo is set.
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackViews();
        radio.showingTrackInfo = true;
        radio.showDialog(Radio113707.TRACK_INFO_DIALOG);
    }

    Radio113707ShowInfoRunnable(Radio113707 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
