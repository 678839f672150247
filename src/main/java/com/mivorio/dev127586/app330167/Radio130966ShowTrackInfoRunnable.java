/*
 * Shows track info for an item without fetched details: it closes dialog 3, cancels any info task,
 * refreshes the playback UI, fills title and description with the other fields blank, then opens
 * dialog 2.
 */
package com.mivorio.dev127586.app330167;

final class Radio130966ShowTrackInfoRunnable implements Runnable
{
  final Radio130966 radio;
  final AudioItem item;

  Radio130966ShowTrackInfoRunnable(Radio130966 radio,
     AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.cancelTrackInfoTask();
    radio.syncPlaybackUi();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

}
