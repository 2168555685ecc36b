/*
 * Holds the artist, album and year tags, read once in the constructor. RemoteMetadataTask builds
 * one during its background work and hands it to its callback.
 */
package com.mivorio.dev601399.app628826;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file; any of them may be null.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;

	/** Reads the tags from a retriever whose data source is set. */
	TrackInfo(final MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
