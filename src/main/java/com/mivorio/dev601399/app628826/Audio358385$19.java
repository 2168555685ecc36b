package com.mivorio.dev601399.app628826;

import android.widget.Toast;

final class Audio358385$19 implements Runnable {
   final Audio358385 activity;

   Audio358385$19(Audio358385 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      // Closes the pending dialog; duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }
}
