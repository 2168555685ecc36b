/*
 * Reads one asset's tags off the main thread: doInBackground points a MediaMetadataRetriever at
 * the descriptor's byte range and builds a TrackInfo, or gives null when reading fails, and
 * onPostExecute hands that value to the callback given at construction.
 */
package com.mivorio.dev601399.app628826;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file and hands them to the callback on the main thread.
 */
final class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {

	private final InfoCallback callback;

	AssetMetadataTask(final InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read, and this task closes it when done, so a caller must
		// not use it afterwards.
		final AssetFileDescriptor afd = descriptors[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws when the file cannot be read.
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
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
