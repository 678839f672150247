/*
 * Handles fetched track info for the item: it closes dialog 3 and cancels the info task, takes
 * artist, album and year from the info or blanks them when info is null, then updates, refreshes
 * the playback UI and opens dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio130966TrackInfoReadyCallback implements
   InfoCallback
{
  final Radio130966 radio;
  final AudioItem item;

  Radio130966TrackInfoReadyCallback(Radio130966 radio,
     AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.cancelTrackInfoTask();
    radio.trackInfoTitle = item.title;
    if (info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.syncPlaybackUi();
    radio.showDialog(2);
  }

}
