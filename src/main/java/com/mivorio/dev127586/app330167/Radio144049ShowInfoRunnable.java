/*
 * Shows dialog 2 with only the item's own title and description. It drops dialog 3 and the pending
 * task, blanks the artist, album, year and shoutcast fields, and marks track info as showing.
 */
package com.mivorio.dev127586.app330167;

final class Radio144049ShowInfoRunnable
	implements Runnable
{
	final Radio144049 radio;
	final AudioItem item;

	Radio144049ShowInfoRunnable(Radio144049 radio, AudioItem item)
	{
		this.radio = radio;
		this.item=item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		// This refresh runs before the fields are filled, so it sees the cleared task but the
		// previous track-info values.
		this.radio.updatePlaybackUi();
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
		this.radio.updatePlaybackUi();
        this.radio.trackInfoShowing = true;
		this.radio.showDialog(2);
	}
}
