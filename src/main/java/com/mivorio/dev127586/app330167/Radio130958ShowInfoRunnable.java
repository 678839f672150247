/*
 * Shows an item's info without any fetched details. It removes dialog 3, clears and prepares the
 * owner's track-info state, then sets title and description from the item and leaves the other
 * fields empty. Finally it refreshes the UI and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio130958ShowInfoRunnable
	implements Runnable
{
	private final Radio130958 owner;
	private final AudioItem item;
	
Radio130958ShowInfoRunnable(Radio130958 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoUi();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
