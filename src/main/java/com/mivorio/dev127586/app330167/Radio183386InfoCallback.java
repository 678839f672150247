/*
 * Fills Radio183386's track-info fields from a TrackInfo lookup for one AudioItem, then shows
 * dialog 2. The item supplies title and description. Artist, album and year come from TrackInfo,
 * or become empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev127586.app330167;

final class Radio183386InfoCallback implements InfoCallback {
   final Radio183386 outer;
   final AudioItem item;

   Radio183386InfoCallback(Radio183386 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfoState();
      this.outer.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // All fields are set before the view refresh and showDialog, so the dialog shows the new
      // values.
      this.outer.refreshTrackInfoView();
      this.outer.showingTrackInfo = true;
      this.outer.prepareTrackInfoDialog();
      this.outer.showDialog(2);
   }
}
