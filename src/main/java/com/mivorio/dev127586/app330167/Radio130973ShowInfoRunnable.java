package com.mivorio.dev127586.app330167;

final class Radio130973ShowInfoRunnable
implements Runnable
{
	final Radio130973 radio;
	final AudioItem item;

	Radio130973ShowInfoRunnable(Radio130973 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	final public void run()
	{
		// Shows the item's title and description only, clearing artist, album, year and shoutcast
		// fields.
		radio.removeDialog(3);
		Radio130973.access$5200(radio);
		Radio130973.access$5400(radio);
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio130973.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
