/*
 * Fills the owner's track-info fields for one audio item from a TrackInfo result, then refreshes
 * the views and the playback UI and shows dialog 2. Title and description always come from the
 * audio item. A null result blanks artist, album and year, and the shoutcast field is always
 * cleared. All fields are assigned before updateTrackInfoViews, so the views read the new values.
 */
package com.mivorio.dev127586.app330167;

final class Radio131196InfoCallback
    implements InfoCallback
{
    final Radio131196 owner;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
		
        owner.trackInfoTitle = audioItem.title;

        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum =  info.album;
			owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum =  "";
            owner.trackInfoYear =   "";
        }
		
        owner.trackInfoShoutcast =    "";
        owner.trackInfoDescription =  audioItem.description;
		
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updatePlaybackUi();
        owner.showDialog(2);
    }

    Radio131196InfoCallback(Radio131196 radio, AudioItem audioItem)
    {
        owner = radio;
        this.audioItem = audioItem;
    }
}
