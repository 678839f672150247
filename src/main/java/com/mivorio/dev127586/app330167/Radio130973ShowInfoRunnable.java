/*
 * Fills radio's track fields from item alone, blanking the other fields, then refreshes the views
 * and opens dialog 2.
 */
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
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// The playback UI is updated here before the fields are filled.
		radio.updatePlaybackUi();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
