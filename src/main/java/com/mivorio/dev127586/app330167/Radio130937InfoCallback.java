/*
 * Receives a track info lookup result and copies it into Radio130937's track info fields, with
 * title and description always taken from the captured item. The views are refreshed only after
 * every field is set, and only then is the info marked as showing and dialog 2 prepared and shown.
 */
package com.mivorio.dev127586.app330167;

final class Radio130937InfoCallback
    implements InfoCallback
{

    final Radio130937 radio;
    final AudioItem currentItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoLoading();
        radio.trackInfoTitle = currentItem.title;
        // A null result blanks artist, album and year, so values from an earlier lookup do not
        // carry over.
        if(null != trackInfo)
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
        radio.trackInfoDescription = currentItem.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    Radio130937InfoCallback(Radio130937 radio, AudioItem item)
    {
        this.radio = radio;
        currentItem = item;
    }
}
