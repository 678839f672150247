package com.mivorio.dev127586.app330167;


final class Radio84367ShowInfoRunnable
	implements Runnable
{

	final Radio84367 outer;
	final AudioItem item;

	Radio84367ShowInfoRunnable(Radio84367 radio, AudioItem item)
	{
		outer = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows dialog 2 with the item's title and description only. Unlike the
		// InfoCallback path, the dialog is reset before the fields are set.
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.resetTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
