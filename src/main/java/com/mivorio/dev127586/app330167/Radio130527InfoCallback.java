/*
 * Receives track info for one AudioItem and fills the radio's track-info fields, title and
 * description from the item and artist, album and year from the TrackInfo, before calling
 * showDialog(2).
 */
package com.mivorio.dev127586.app330167;

final class Radio130527InfoCallback
    implements InfoCallback
{

    final Radio130527 radio;
    final AudioItem item;

    Radio130527InfoCallback(Radio130527 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoTimers();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier item don't
        // remain.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Timers cancelled at the start are restarted only after every field is set, and the
        // dialog is reset just before it is shown.
        radio.initTrackInfoTimers();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoDialog();
        radio.showDialog(2);
    }
}
