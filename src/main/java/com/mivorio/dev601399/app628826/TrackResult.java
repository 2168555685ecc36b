/*
 * Holds the seven figures read from one status page as final fields: the six numbers are
 * package-visible and the title is read through getSongTitle. Instances are built once and never
 * changed.
 */
package com.mivorio.dev601399.app628826;

/**
 * Figures of a SHOUTcast status page (7.html).
 */
final class TrackResult {

	/**
	 * Built once and shared, so a parsed result with the same figures is still told apart from it
	 * by a reference check.
	 */
	private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	/** Arguments in the order of the page. */
	TrackResult(final int currentListeners, final int online, final int peakListeners,
			final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no data" instance; callers compare with it by reference. */
	static TrackResult empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

}
