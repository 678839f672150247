/*
 * Shows dialog 2 with only the item's title and description, blanking the artist, album, year and
 * shoutcast fields; unlike the callback, it prepares the dialog before setting the fields.
 */
package com.mivorio.dev127586.app330167;

final class Radio113702ShowInfoRunnable implements Runnable {

final Radio113702 radio;
final AudioItem item;

Radio113702ShowInfoRunnable(Radio113702 radio, AudioItem item) {        
    this.radio = radio;
    this.item = item;
}

@Override
public final void run() {
    radio.removeDialog(3);
    Radio113702.hideTrackInfoProgress(radio);

    Radio113702.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    Radio113702.updateTrackInfoViews(radio);
    radio.trackInfoShowing = true;
    radio.showDialog(2);
}

}
