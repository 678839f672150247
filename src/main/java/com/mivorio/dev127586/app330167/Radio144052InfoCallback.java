/*
 * Receives looked-up details for an AudioItem, closes dialog 3, clears the pending lookup on the
 * Radio144052 activity, fills in its track-info fields and opens dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio144052InfoCallback
    implements InfoCallback
{

    final Radio144052 radio;
    final AudioItem item;

    Radio144052InfoCallback(Radio144052 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, year and album, so no values from an earlier item remain
        // on the shared activity fields.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoAlbum = trackInfo.album;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshPlayback();
        radio.showingInfo = true;
        radio.refreshPlayback();
        radio.showDialog(2);
    }
}
