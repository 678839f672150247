package com.mivorio.dev127586.app330167;

final class Radio131162TrackInfoRunnable implements Runnable
{
	final Radio131162 radio;
	final AudioItem item;

	Radio131162TrackInfoRunnable(Radio131162 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Like Radio131162InfoCallback without track details, except that access$5400 runs before the
	 * fields are filled.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);

		Radio131162.access$5200(radio);
		Radio131162.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio131162.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
