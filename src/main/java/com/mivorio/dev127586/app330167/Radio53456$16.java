package com.mivorio.dev127586.app330167;

final class Radio53456$16
  implements InfoCallback
{
  final Radio53456 radio;
  final AudioItem item;
  
  Radio53456$16(Radio53456 paramRadio53456, AudioItem paramAudioItem)
  {
    this.radio = paramRadio53456;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Close dialog 3 before filling the fields dialog 2 shows.
    this.radio.removeDialog(3);
    Radio53456.access$5200(this.radio);
    this.radio.trackTitle = this.item.title;
    // Without track info, artist, album and year are blanked so a previous track's values do not
    // linger.
    if (paramTrackInfo != null)
    {
      this.radio.trackArtist = paramTrackInfo.artist;
      this.radio.trackAlbum = paramTrackInfo.album;
      this.radio.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    // Always cleared, since this path has no stream metadata.
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    Radio53456.access$5000(this.radio);
    // Set before showDialog(2) so the dialog sees the info as shown.
    this.radio.showingTrackInfo = true;
    Radio53456.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
