/*
 * Fills the owner's track-info fields when info for one item arrives, then refreshes the UI and
 * shows dialog 2. Artist, album and year come from the result, or are empty strings when it is
 * null. Title and description always come from the item, and shoutcast is always cleared.
 */
package com.mivorio.dev127586.app330167;

final class Radio130958InfoCallback
	implements com.mivorio.dev127586.app330167.InfoCallback
{
	private final Radio130958 owner;
	private final AudioItem item;
	
Radio130958InfoCallback(Radio130958 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}
	@Override
	public final void onTrackInfo(final TrackInfo filled)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (filled != null)
		{
			// Update UI from track info
			owner.trackInfoArtist = filled.artist;
			owner.trackInfoAlbum = filled.album;
			owner.trackInfoYear = filled.year;
		} 
		else 
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoUi();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
