/*
 * Fills the radio's track-info fields for one item from a TrackInfo result and then shows dialog 2
 * in place of dialog 3.
 */
package com.mivorio.dev127586.app330167;

final class Radio131162InfoCallback implements InfoCallback
{
	final Radio131162 radio;
	final AudioItem item;

	Radio131162InfoCallback(Radio131162 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		radio.removeDialog(3);

		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings rather than null; title and
		// description always come from the item itself.
		if (ti != null)
		{
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		radio.refreshPlaybackState();
		radio.showDialog(2);
	}
}
