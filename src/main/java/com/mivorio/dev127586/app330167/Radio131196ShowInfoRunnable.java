/*
 * Shows track info for one audio item without a lookup result. It closes dialog 3, resets the
 * owner's fields, blanks every one except title and description, refreshes the views and opens
 * dialog 2. Unlike the info callback, updatePlaybackUi runs here before the fields are set and
 * before showingTrackInfo becomes true.
 */
package com.mivorio.dev127586.app330167;

final class Radio131196ShowInfoRunnable
    implements Runnable
{
    final Radio131196 owner;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updatePlaybackUi();
        owner.trackInfoTitle =        audioItem.title;
        owner.trackInfoArtist =       "";
        owner.trackInfoAlbum =        "";
        owner.trackInfoYear =         "";
        owner.trackInfoShoutcast =    "";
        owner.trackInfoDescription =  audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio131196ShowInfoRunnable(Radio131196 radio, AudioItem audioItem)
    {
        owner = radio;
        this.audioItem = audioItem;
    }
}
