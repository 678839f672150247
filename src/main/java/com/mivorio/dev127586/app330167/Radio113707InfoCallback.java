/*
 * Takes the result of a tag lookup for one item and shows it: after filling Radio113707's
 * track-info fields from the item and the tags, it swaps the progress dialog for the track-info
 * dialog.
 */
package com.mivorio.dev127586.app330167;

final class Radio113707InfoCallback
    implements InfoCallback
{

    final Radio113707 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(Radio113707.PROGRESS_DIALOG);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // StreamInfoTask passes null when the file could not be read, and then only the title and
        // description are set.
        if(trackInfo != null)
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
        radio.refreshTrackViews();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(Radio113707.TRACK_INFO_DIALOG);
    }

    Radio113707InfoCallback(Radio113707 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
