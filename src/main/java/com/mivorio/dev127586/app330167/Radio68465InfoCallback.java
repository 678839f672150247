/*
 * Receives a track info lookup result for one AudioItem and passes it to Radio68465: it closes
 * dialog 3, stops the lookup, fills the radio's track info fields from the item and the result,
 * then refreshes them and shows dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio68465InfoCallback implements InfoCallback
{
    final Radio68465 outer;
    final AudioItem item;

    Radio68465InfoCallback(Radio68465 radio, AudioItem item)
    {
        super();
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        // Without track info, artist, album and year are cleared so that values from an earlier
        // lookup are not shown.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This callback has no Shoutcast value, so any earlier one is cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        // Set before dialog 2 is prepared and shown.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
