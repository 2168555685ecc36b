package com.mivorio.dev601399.app628826;

/**
 * Receives the tags of a file on the main thread.
 */
interface InfoCallback {

	/** info is null when nothing could be read. */
	void onInfo(TrackInfo info);

}
