package com.mivorio.dev127586.app330167;

// Shows the info dialog with only the audio item's own details
final class Radio144058$17
        implements Runnable
{

    @Override
    public final void run()
    {
        // Same steps as the track-info callback, but access$5400 runs before the fields are
        // filled. Artist, album and genre are always empty.
        radio.removeDialog(3);
        Radio144058.access$5200(radio);
        Radio144058.access$5400(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoGenre = "";
        radio.infoComment = "";
        radio.infoUrl = item.url;
        Radio144058.access$5000(radio);
        radio.trackInfoLoaded = true;
        radio.showDialog(2);
    }

    final Radio144058 radio;
    final AudioItem item;

    Radio144058$17(Radio144058 r, AudioItem ai)
    {
        radio = r;
        item = ai;
    }
}
