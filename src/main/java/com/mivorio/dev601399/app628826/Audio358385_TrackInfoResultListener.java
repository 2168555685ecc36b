/*
 * Links a stream metadata fetch back to the activity for the item captured at creation: every
 * result goes to showTrackInfo, while onError only records the stream url in lastBadHtml for some
 * codes.
 */
package com.mivorio.dev601399.app628826;

final class Audio358385_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
   final AudioItem item;

   final Audio358385 activity;

   Audio358385_TrackInfoResultListener(Audio358385 activity, AudioItem item) {
       this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
      activity.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String streamUrl, int errno) {
      // Only error codes -3 and -1 keep the stream url in lastBadHtml; any other error is
      // ignored.
      if(errno != -3 && errno != -1) {
         return;
      } else {
         activity.lastBadHtml = streamUrl;
         return;
      }
   }
}
