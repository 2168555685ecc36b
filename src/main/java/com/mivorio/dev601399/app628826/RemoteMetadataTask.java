/*
 * Works off the main thread: doInBackground points a MediaMetadataRetriever at the first url and
 * builds a TrackInfo from it. onPostExecute then passes that result, or null after any runtime
 * failure, to the callback.
 */
package com.mivorio.dev601399.app628826;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by its http url and hands them to the callback on the main
 * thread.
 */
final class RemoteMetadataTask extends MetadataLoadTask<String, TrackInfo> {

	private final InfoCallback callback;

	RemoteMetadataTask(final InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first url is read, and the empty header map selects the remote-url form of
			// setDataSource.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws when the file cannot be fetched or read.
			e.printStackTrace();
			return null;
		} finally {
			try {
				// release() runs whether or not reading succeeded.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		callback.onInfo(info);
	}

}
