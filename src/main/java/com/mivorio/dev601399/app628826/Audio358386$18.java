package com.mivorio.dev601399.app628826;

final class Audio358386$18 implements Runnable {
   final AudioItem item;

   final Audio358386 activity;

   Audio358386$18(Audio358386 activity, AudioItem item) {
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
