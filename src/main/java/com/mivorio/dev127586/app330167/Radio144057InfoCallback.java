/*
 * Fills the track-info fields of radio when track info arrives, then closes dialog 3 and opens
 * dialog 2. The radio and item given to the constructor supply the target and the title and
 * description.
 */
package com.mivorio.dev127586.app330167;

final class Radio144057InfoCallback
implements InfoCallback
{
	final Radio144057 radio;
	final AudioItem item;

	Radio144057InfoCallback(Radio144057 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings rather than kept from an earlier item.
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
		radio.updatePlaybackUi();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
