package com.mivorio.dev127586.app330167;

final class Radio53456InfoCallback
  implements InfoCallback
{
  final Radio53456 radio;
  final AudioItem item;
  
  Radio53456InfoCallback(Radio53456 paramRadio53456, AudioItem paramAudioItem)
  {
    this.radio = paramRadio53456;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Close dialog 3 before filling the fields dialog 2 shows.
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so a previous track's values do not
    // linger.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Always cleared, since this path has no stream metadata.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    // Set before showDialog(2) so the dialog sees the info as shown.
    this.radio.showingTrackInfo = true;
    this.radio.showTrackInfoPanel();
    this.radio.showDialog(2);
  }
}
