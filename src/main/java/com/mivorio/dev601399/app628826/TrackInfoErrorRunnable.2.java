package com.mivorio.dev601399.app628826;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio358388 owner;

    TrackInfoErrorRunnable(final Audio358388 orig) {
        this.owner = orig;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
