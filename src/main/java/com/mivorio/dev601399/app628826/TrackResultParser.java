/*
 * Cuts the text between the first "<body>" and the first "</body>" out of a status page, splits it
 * on commas, and builds a TrackResult from six integers and the title. A missing tag, fewer than
 * seven fields or a non-integer figure all give null.
 */
package com.mivorio.dev601399.app628826;

import java.util.Locale;

/**
 * Reads a SHOUTcast 7.html page, whose body is
 * "current listeners,status,peak,max,unique,bitrate,song title".
 */
final class TrackResultParser {

	private TrackResultParser() {
	}

	/** Returns null when the page does not parse. */
	static TrackResult parseDelimitedHtml(final String html) {
		// The tags are found in a lower-cased copy so any letter case matches, and the positions
		// are then used to cut the original text.
		final String lower = html.toLowerCase(Locale.US);
		final int start = lower.indexOf("<body>");
		final int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			return null;
		}
		// The song title is last and may itself hold commas.
		final String[] fields = html.substring(start + 6, end).trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new TrackResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
