/*
 * Runs as an AsyncTask. doInBackground derives the status page url from the stream url, fetches
 * the page and parses it, and keeps the stream url and an error code in fields. onPostExecute then
 * reads those fields and calls the listener on the main thread.
 */
package com.mivorio.dev601399.app628826;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (7.html at the root of the stream's server) of a live stream
 * and reports its figures on the main thread. A page that cannot be fetched (-3) or parsed (-1)
 * is reported through onError with the stream url, followed by onResult(TrackResult.empty()), so
 * the info dialog still opens.
 */
final class MetadataFetchTask extends MetadataLoadTask<String, TrackResult> {

	interface ResultListener {
		void onResult(TrackResult result);

		void onError(String streamUrl, int code);
	}

	private final ResultListener listener;
	private String streamUrl;
	/**
	 * errorCode is set only on failure in doInBackground and is read in onPostExecute, which runs
	 * after it.
	 */
	private int errorCode;

	MetadataFetchTask(final ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(final String... urls) {
		streamUrl = urls[0];
		final String html;
		try {
			// The absolute path replaces the stream url's path and query but keeps its scheme,
			// host and port; for example, a stream at /stream on port 8000 gives /7.html on that
			// same host and port.
			html = fetch(new URL(new URL(streamUrl), "/7.html").toString());
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = -3;
			return null;
		}
		// A null result from the parser means the fetched page held no usable figures, which maps
		// to code -1.
		final TrackResult result = TrackResultParser.parseDelimitedHtml(html);
		if (result == null) {
			errorCode = -1;
		}
		return result;
	}

	@Override
	protected void onPostExecute(final TrackResult result) {
		if (result == null) {
			listener.onError(streamUrl, errorCode);
			listener.onResult(TrackResult.empty());
		} else {
			listener.onResult(result);
		}
	}

	private static String fetch(final String pageUrl) throws IOException {
		// SHOUTcast servers send the page, not the stream, only to a browser's User-Agent.
		final HttpURLConnection connection = HttpFetcher.openConnection(pageUrl, "text/html", "Mozilla/5.0", 15000, 15000);
		try {
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			// The page is decoded as UTF-8, whatever charset the server names.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

}
