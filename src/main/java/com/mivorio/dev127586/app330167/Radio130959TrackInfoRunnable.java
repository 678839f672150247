/*
 * Runnable that shows dialog 2 with only the item's title and description, setting artist, album,
 * year and shoutcast to empty strings. Unlike Radio130959InfoCallback, it calls prepareTrackInfo
 * before the fields are set.
 */
package com.mivorio.dev127586.app330167;

final class Radio130959TrackInfoRunnable implements Runnable {
  
  final Radio130959 radio;
  final AudioItem item;
  
  Radio130959TrackInfoRunnable(final Radio130959 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.prepareTrackInfo();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoUi();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

}
