/*
 * Fills the owner's track fields from a TrackInfo result for one audio item, then refreshes them,
 * syncs playback state and shows dialog 2. A null result sets artist, album and year to empty
 * strings, while title and description always come from the item.
 */
package com.mivorio.dev127586.app330167;

final class Radio130965TrackInfoReceiver implements InfoCallback
{
	final Radio130965	owner;
	final AudioItem		item;

	Radio130965TrackInfoReceiver(Radio130965 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.syncPlaybackState();
		owner.showDialog(2);
	}
}
