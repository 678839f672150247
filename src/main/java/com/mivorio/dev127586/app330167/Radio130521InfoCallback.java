package com.mivorio.dev127586.app330167;

final class Radio130521InfoCallback
	implements InfoCallback
{

	 Radio130521InfoCallback(Radio130521 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Fields are reset and refilled before the view is refreshed and the dialog is prepared,
        // so the dialog shows this item and not an earlier one. The title always comes from the
        // item; a file has no shoutcast text. A null result blanks artist, album and year.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackDescription = "";
        radio.trackShoutcast = "";
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.prepareTrackDialog();
        radio.showDialog(2);
    }

    private final Radio130521 radio;
    private final AudioItem item;
}
