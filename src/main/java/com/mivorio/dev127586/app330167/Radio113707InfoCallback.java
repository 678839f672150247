package com.mivorio.dev127586.app330167;

final class Radio113707InfoCallback
    implements InfoCallback
{

    final Radio113707 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        radio.removeDialog(Radio113707.PROGRESS_DIALOG);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            // Blanked so that details from an earlier track are not shown. Title and description
            // still come from the item.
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

    Radio113707InfoCallback(Radio113707 radio113707, AudioItem audioitem)
    {
        radio = radio113707;
        item = audioitem;
    }
}
