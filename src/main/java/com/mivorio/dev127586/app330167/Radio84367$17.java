package com.mivorio.dev127586.app330167;


final class Radio84367$17
	implements Runnable
{

	final Radio84367 outer;
	final AudioItem item;

	Radio84367$17(Radio84367 radio, AudioItem item)
	{
		outer = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows dialog 2 with the item's title and description only. Unlike the
		// TrackInfoCallback path, the dialog is reset before the fields are set.
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.resetTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackArtworkUrl = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
