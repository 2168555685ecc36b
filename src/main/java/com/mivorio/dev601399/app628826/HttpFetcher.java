/*
 * Opens HTTP GET connections with optional headers and timeouts, checks a response's media type
 * against a set of types, and streams a response body to a file in blocks. A caller opens a
 * connection with openConnection, may check its type, and then passes it to saveToFile, which
 * always disconnects it at the end.
 */
package com.mivorio.dev601399.app628826;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP client of the downloader and of the playlist expansion.
 */
public final class HttpFetcher {

    /**
     * Receives the progress of saveToFile.
     */
    public interface ProgressCallback {
        /**
         * The length the server announced; -1 when unknown.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Called after each block with the bytes read so far; true stops the transfer.
         */
        boolean onProgress(long readBytes);

        /**
         * Size of the blocks read between progress reports.
         */
        int getBufferSize();
    }

    /**
     * The class is never instantiated; all its methods are static.
     */
    private HttpFetcher() {
    }

    /**
     * Opens a GET connection with the given Accept header (none when null), User-Agent (the
     * default when null) and timeouts in milliseconds. The request is sent on first use.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMillisecs, int readTimeoutMillisecs) throws IOException {
        // openConnection does not connect yet, so the headers set below still reach the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillisecs);
        connection.setReadTimeout(readTimeoutMillisecs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Whether the response's media type (parameters such as charset left out) is one of the
     * given ones. A response without a content type is accepted.
     */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // For example, "Text/HTML; charset=UTF-8" becomes "text/html", so the collection must hold
        // lower-case types.
        int end = contentType.indexOf(';');
        String mediaType = (end < 0 ? contentType : contentType.substring(0, end)).trim().toLowerCase(Locale.US);
        return unacceptableTypes.contains(mediaType);
    }

    /**
     * Writes the response body to the file, reporting progress after each block. When the callback
     * asks to stop or the transfer fails, the partial file is deleted. An HTTP error status throws
     * an IOException.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            // Reading the length sends the request; the value is -1 when the server gave no
            // length.
            callback.setTotalBytes(connection.getContentLengthLong());
            InputStream in = connection.getInputStream();
            // complete becomes true only when the loop reached the end of the stream, so both a
            // stop and an exception lead to deleting the file.
            boolean complete = false;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long readBytes = 0;
                int count;
                boolean stopped = false;
                // The loop ends at the end of the stream or when onProgress returns true; each
                // block is written before the callback is asked.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    readBytes += count;
                    stopped = callback.onProgress(readBytes);
                }
                complete = !stopped;
            } finally {
                // in is closed by hand because only out is a try-with-resources resource, and out
                // is already closed when this finally block runs.
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            // The connection is disconnected even when getInputStream throws for an error status.
            connection.disconnect();
        }
    }
}
