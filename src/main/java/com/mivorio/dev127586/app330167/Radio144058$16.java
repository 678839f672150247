package com.mivorio.dev127586.app330167;

// Fills in the track details from the received track info and shows the info dialog
final class Radio144058$16
        implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Remove dialog 3 before showing dialog 2.
        radio.removeDialog(3);
        Radio144058.access$5200(radio);
        radio.infoTitle = item.title;
        // Without track info, artist, album and genre fall back to empty strings rather than null.
        if (info != null)
        {
            radio.infoArtist = info.artist;
            radio.infoAlbum = info.album;
            radio.infoGenre = info.genre;
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoGenre = "";
        }
        radio.infoComment = "";
        radio.infoUrl = item.url;
        Radio144058.access$5000(radio);
        // Set before showDialog(2) so the dialog sees the loaded details.
        radio.trackInfoLoaded = true;
        Radio144058.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio144058 radio;
    final AudioItem item;

    Radio144058$16(Radio144058 r, AudioItem ai)
    {
        radio = r;
        item = ai;
    }
}
