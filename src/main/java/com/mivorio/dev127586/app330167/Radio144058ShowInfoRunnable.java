package com.mivorio.dev127586.app330167;

// Shows the info dialog with only the audio item's own details
final class Radio144058ShowInfoRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        // Same steps as the track-info callback, but syncPlayerUi runs before the fields are
        // filled. Artist, album and year are always empty.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.syncPlayerUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio144058 radio;
    final AudioItem item;

    Radio144058ShowInfoRunnable(Radio144058 r, AudioItem ai)
    {
        radio = r;
        item = ai;
    }
}
