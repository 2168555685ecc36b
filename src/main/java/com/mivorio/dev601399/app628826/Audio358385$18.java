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
      Audio358385.access$5300(activity);
      Audio358385.access$5500(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio358385.access$5100(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
