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
    Radio130959.access$5200(radio);
    radio.trackInfoTitle = item.title;
    // A null lookup result blanks artist, album and year so values from an earlier track are not
    // shown.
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
    Radio130959.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio130959.access$5400(radio);
    // All fields are set before the dialog is shown, because the dialog is built from them.
    radio.showDialog(2);
  }

}
