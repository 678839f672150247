/*
 * Receives track info for one AudioItem, fills the Radio130959 track-info fields, refreshes the UI
 * and then shows dialog 2 after removing dialog 3. Title and description always come from the
 * item; artist, album and year come from the info, or become empty strings when it is null.
 */
package com.mivorio.dev127586.app330167;

final class Radio130959InfoCallback implements InfoCallback{

  final Radio130959 radio;
  final AudioItem item;
  
  Radio130959InfoCallback(final Radio130959 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription =  item.description;
    radio.refreshTrackInfoUi();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfo();
    radio.showDialog(2);
  }

}
