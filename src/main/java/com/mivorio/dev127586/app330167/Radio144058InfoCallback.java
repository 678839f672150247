package com.mivorio.dev127586.app330167;

// Fills in the track details from the received track info and shows the info dialog
final class Radio144058InfoCallback
        implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Remove dialog 3 before showing dialog 2.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Without track info, artist, album and year fall back to empty strings rather than null.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog sees the loaded details.
        radio.showingTrackInfo = true;
        radio.syncPlayerUi();
        radio.showDialog(2);
    }

    final Radio144058 radio;
    final AudioItem item;

    Radio144058InfoCallback(Radio144058 r, AudioItem ai)
    {
        radio = r;
        item = ai;
    }
}
