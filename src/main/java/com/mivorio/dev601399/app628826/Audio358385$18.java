package com.mivorio.dev601399.app628826;

final class Audio358385$18 implements Runnable {
   final AudioItem item;

   final Audio358385 activity;

   Audio358385$18(Audio358385 activity, AudioItem item) {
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
      activity.checkTrackInfoDialogContent();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
