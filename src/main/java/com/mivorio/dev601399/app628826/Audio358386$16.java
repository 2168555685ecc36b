package com.mivorio.dev601399.app628826;

final class Audio358386$16 implements MetadataFetchTask.ResultListener {
   final AudioItem item;

   final Audio358386 activity;

   Audio358386$16(Audio358386 activity, AudioItem item) {
       this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
      activity.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String html, int errno) {
      // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other error is
      // ignored.
      if(errno != -3 && errno != -1) {
         return;
      } else {
         activity.lastBadHtml = html;
         return;
      }
   }
}
