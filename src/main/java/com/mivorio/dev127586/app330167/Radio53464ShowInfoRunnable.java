/*
 * Clears the track-info state of a Radio53464 instance, fills it with an AudioItem's title and
 * description, refreshes its views, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio53464ShowInfoRunnable
	implements Runnable
{
	final Radio53464 outer;
	final AudioItem item;

	Radio53464ShowInfoRunnable(Radio53464 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// Album, artist, year and shoutcast fields are blanked because an AudioItem has no values
		// for them here.
		outer.trackInfoAlbum = "";
		outer.trackInfoArtist = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
