package com.mivorio.dev127586.app330167;

final class Radio130521ShowInfoRunnable
	implements Runnable
{

	 Radio130521ShowInfoRunnable(Radio130521 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

	@Override
	public final void run()
    {
        // Gives the same display as the details callback, but with no lookup result: only the title
        // comes from the item. Unlike that callback, prepareTrackDialog runs here
        // before the fields are filled.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackDescription = "";
        radio.trackShoutcast = "";
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio130521 radio;
    private final AudioItem item;
}
