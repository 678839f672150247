/*
 * Fills the Radio53456 track-info fields when a lookup returns. Title and description come from
 * the AudioItem; artist, album and year come from the TrackInfo, or are empty strings when it is
 * null; the shoutcast field is cleared. It then refreshes the views, shows the panel, and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio53456InfoCallback
  implements InfoCallback
{
  final Radio53456 radio;
  final AudioItem item;
  
  Radio53456InfoCallback(Radio53456 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showTrackInfoPanel();
    this.radio.showDialog(2);
  }
}
