/*
 * Handles a track-info result for one AudioItem. It clears the pending task and item on
 * Radio144049, fills the activity's track-info fields from the result, or with empty strings when
 * the result is null, refreshes the UI and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio144049InfoCallback
	implements InfoCallback
{
	final Radio144049 radio;
	final AudioItem item;

	Radio144049InfoCallback(Radio144049 radio, AudioItem item)
	{
		this.radio = radio;
		this.item=item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
        // Title and description always come from the item, never from the result, and the
        // shoutcast field is always emptied.
        this.radio.trackInfoTitle = item.title;
		if (info != null)
		{
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
		}
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
		// The UI is refreshed once before trackInfoShowing is set and once after it.
		this.radio.updatePlaybackUi();
        this.radio.trackInfoShowing = true;
		this.radio.updatePlaybackUi();
		this.radio.showDialog(2);
	}
}
