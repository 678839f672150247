/*
 * Shows track info for one item using only its title and description, setting artist, album, year
 * and shoutcast to empty strings, then marks track info as showing and opens dialog 2 in place of
 * dialog 3.
 */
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
	 * Like Radio131162InfoCallback without track details, except that refreshPlaybackState runs before the
	 * fields are filled.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);

		radio.resetTrackInfo();
		radio.refreshPlaybackState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
