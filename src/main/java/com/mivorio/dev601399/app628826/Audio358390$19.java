package com.mivorio.dev601399.app628826;

import android.widget.Toast;

final class Audio358390$19
	implements Runnable
{

	final Audio358390 this$0;

	Audio358390$19(Audio358390 audio358390)
	{
		this$0 = audio358390;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
