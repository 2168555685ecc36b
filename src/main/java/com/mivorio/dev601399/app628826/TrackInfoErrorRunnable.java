/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev601399.app628826;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio358384 owner;
	
	TrackInfoErrorRunnable(final Audio358384 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
