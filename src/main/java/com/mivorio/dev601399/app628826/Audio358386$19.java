package com.mivorio.dev601399.app628826;

import android.widget.Toast;

final class Audio358386$19 implements Runnable {
   final Audio358386 activity;

   Audio358386$19(Audio358386 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      // Closes the pending dialog; duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }
}
