/*
 * Posted when an item's metadata cannot be opened: removes progress dialog 3 and shows a long
 * unable-to-get-track-info toast.
 */
package com.mivorio.dev601399.app628826;

import android.widget.Toast;

final class Audio358385_TrackInfoErrorRunnable implements Runnable {
   final Audio358385 activity;

   Audio358385_TrackInfoErrorRunnable(Audio358385 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
