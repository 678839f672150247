/*
 * Replaces radio's track fields with the received info, blanking artist, album and year when it is
 * null, then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio130973InfoCallback
implements InfoCallback
{
	final Radio130973 radio;
	final AudioItem item;

	Radio130973InfoCallback(Radio130973 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with the item's own title and description.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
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
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
