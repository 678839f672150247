/*
 * Shows track info for an AudioItem with only its title and description, leaving artist, album,
 * year and shoutcast empty. Unlike the callback path, the panel is shown before the fields are
 * filled and refreshed; dialog 3 is then replaced by dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio53456ShowInfoRunnable
  implements Runnable
{
  final Radio53456 radio;
  final AudioItem item;
  
  Radio53456ShowInfoRunnable(Radio53456 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.showTrackInfoPanel();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
