/*
 * Builds the info dialog from the item alone, with no lookup result: dialog 3 and the progress are
 * cleared, the track fields are set, and then dialog 2 is shown.
 */
package com.mivorio.dev127586.app330167;

/**
 * Shows dialog 2 with only the title and description, blanking every other track field.
 */
final class Radio130965TrackInfoRunnable implements Runnable
{
	final Radio130965	owner;
	final AudioItem		item;

	Radio130965TrackInfoRunnable(Radio130965 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		// Unlike the receiver, playback state is synced here before the fields change, not after.
		owner.syncPlaybackState();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
