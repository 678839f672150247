/*
 * Shows Radio183386's track-info dialog for one AudioItem with just its title and description,
 * clearing artist, album, year and shoutcast. Unlike Radio183386InfoCallback,
 * prepareTrackInfoDialog runs before the fields are filled.
 */
package com.mivorio.dev127586.app330167;

final class Radio183386ShowInfoRunnable implements Runnable {
   final Radio183386 outer;
   final AudioItem item;

   Radio183386ShowInfoRunnable(Radio183386 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfoState();
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.refreshTrackInfoView();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
