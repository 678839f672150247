/*
 * Fills Radio53464's track info fields from a lookup result for one AudioItem, refreshes the
 * views, prepares the dialog and shows dialog 2; the item itself supplies title and description.
 */
package com.mivorio.dev127586.app330167;

final class Radio53464InfoCallback
	implements InfoCallback
{
	final Radio53464 outer;
	final AudioItem item;

	Radio53464InfoCallback(Radio53464 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		// Reset comes first so the fields set below are not cleared.
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			// These are plain field writes, so the order differs from the branch above without
			// effect; all three end up empty.
			outer.trackInfoAlbum = "";
			outer.trackInfoArtist = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
