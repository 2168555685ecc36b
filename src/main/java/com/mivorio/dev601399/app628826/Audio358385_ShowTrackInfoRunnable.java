/*
 * Posted to open the track info dialog for one item without any lookup: it removes progress dialog
 * 3, clears the activity's old fields and finished task, fills in only the title and description,
 * resets the scroll and opens dialog 2.
 */
package com.mivorio.dev601399.app628826;

final class Audio358385_ShowTrackInfoRunnable implements Runnable {
   final AudioItem item;

   final Audio358385 activity;

   Audio358385_ShowTrackInfoRunnable(Audio358385 activity, AudioItem item) {
       this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.clearTrackInfoDialogFields();
      activity.clearTrackInfoTask();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.resetTrackInfoScroll();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
