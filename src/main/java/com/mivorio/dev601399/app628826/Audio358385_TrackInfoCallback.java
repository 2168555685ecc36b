/*
 * Takes a looked-up TrackInfo, possibly null, for one captured item and moves the activity from
 * progress dialog 3 to info dialog 2. It writes the title, tags and description into the
 * activity's fields, resets the scroll, clears the stored task and item, and only then calls
 * showDialog(2), so the dialog is prepared from the new values.
 */
package com.mivorio.dev601399.app628826;

final class Audio358385_TrackInfoCallback implements InfoCallback {
   final AudioItem item;

   final Audio358385 activity;

   Audio358385_TrackInfoCallback(Audio358385 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfo(TrackInfo trackInfo) {
      activity.removeDialog(3);
      activity.clearTrackInfoDialogFields();
      activity.trackInfoTitle = item.title;
      // A null trackInfo still opens the info dialog; artist, album and year are blanked so values
      // from an earlier track never show.
      if(trackInfo != null) {
    	  activity.trackInfoArtist = trackInfo.artist;
    	  activity.trackInfoAlbum = trackInfo.album;
    	  activity.trackInfoYear = trackInfo.year;
      } else {
    	  activity.trackInfoArtist = "";
    	  activity.trackInfoAlbum = "";
    	  activity.trackInfoYear = "";
      }
      // Always cleared, since this item is not a stream.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.resetTrackInfoScroll();
      activity.showingTrackInfo = true;
      activity.clearTrackInfoTask();
      activity.showDialog(2);
   }
}
