/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports
 * started, progress, completed, error or cancelled through local broadcasts that carry the
 * request's own extras. Cancel intents are examined first in onStartCommand on the main thread:
 * they either flag the running download through the shared volatile cancelled flags on the service
 * and its ProgressListener, or record a cancel time in queuedCancels that onHandleIntent checks
 * before starting a download of that URI. downloadFile resolves the target file, holds a Wi-Fi
 * lock, opens the HTTP connection and hands the ProgressListener to HttpFetcher.saveToFile, whose
 * onProgress answers with the cancelled flag.
 */
package com.mivorio.dev601399.app628826;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Obtained in onCreate; every broadcast method uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after a download, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download in downloadFile, so a cancel flags only the transfer currently
     * running.
     */
    volatile ProgressListener progressListener;
    private volatile String sourceUri;
    /**
     * Zero means the request gave no timestamp, which turns off every age comparison against it.
     */
    private volatile long timestamp;
    // Cancel times of downloads cancelled while they wait in the queue, by URI
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    /**
     * Bridges HttpFetcher to the progress broadcasts for one download, and carries that download's
     * own cancel flag.
     */
    private final class ProgressListener implements HttpFetcher.ProgressCallback {
        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Stays 0 until the fetcher reports a size, which also affects getBufferSize.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long readBytes) {
            if (!this.cancelled) {
                FileDownloader.this.broadcastDownloadProgress(this.fromUri, readBytes, this.totalBytes, this.sourceIntent);
            }
            // Returning the flag tells the fetcher to stop; once cancelled, no further progress is
            // broadcast.
            return this.cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2097152 bytes: 100000000 total bytes gives
            // 5000000, 10000000 gives 500000 and so 2097152, and an unknown size of 0 gives
            // 2097152.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running transfer stop and be reported as cancelled if the
        // service is torn down.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isValidCommand = true;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev601399.app628826.FileDownloader.action.CANCEL")) {
                String uriString = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FROM_URI");
                // 0 is the default when the cancel carries no timestamp, which makes it pass the
                // age check.
                long timeStamp = intent.getLongExtra("com.mivorio.dev601399.app628826.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                if (timeStamp == 0 || this.timestamp == 0 || timeStamp >= this.timestamp) {
                    isValidCommand = true;
                } else {
                    // Example: a cancel stamped 500 against a running download stamped 600 fails
                    // here; its URI, if non-empty, is then stored for queued requests instead.
                    isValidCommand = false;
                }
                // A null URI cancels whatever is running. An empty URI never cancels. Any other
                // URI must match the current download and pass the timestamp check; otherwise it
                // is kept for a queued download of that URI.
                if (uriString == null || (uriString.length() > 0 && uriString.equals(this.sourceUri) && isValidCommand)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                } else if (uriString.length() > 0) {
                    // Only the latest time per URI is kept; a later cancel for the same URI
                    // replaces the earlier one.
                    this.queuedCancels.put(uriString, timeStamp);
                }
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, which skips cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels reach this point too, since onStartCommand hands every intent to the queue;
        // their work was already done there.
        if ("com.mivorio.dev601399.app628826.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.sourceUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FROM_URI");
        // Both fields are set before downloading so onStartCommand can compare incoming cancels
        // against this request.
        this.timestamp = intent.getLongExtra("com.mivorio.dev601399.app628826.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.ACCEPT_HEADER");
        ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev601399.app628826.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing target is replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.OVERWRITE", true);
        // Without a source or target nothing is downloaded and only an error is broadcast.
        if (this.sourceUri == null || toPath == null) {
            broadcastDownloadError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A download cancelled while queued is not started. The running one reports its cancel here.
        Long cancelTime = this.queuedCancels.remove(this.sourceUri);
        // Assigning here also clears a flag left over from an earlier download. Example with
        // timestamp 700: a stored cancel time of 0 or 800 cancels, 600 does not.
        this.cancelled = cancelTime != null && (cancelTime == 0 || this.timestamp == 0 || cancelTime >= this.timestamp);
        File downloadedFile = this.cancelled ? null : downloadFile(this.sourceUri, toPath, acceptHeader, badMimeTypes, overwrite, intent);
        // A cancel that arrives during the transfer wins over a returned file, so the request is
        // reported cancelled, not completed.
        if (this.cancelled) {
            broadcastDownloadCancelled(this.sourceUri, intent);
        } else if (downloadedFile != null) {
            broadcastDownloadCompleted(this.sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file, or null after broadcasting an IOException as an error; a missing
     * file name throws IllegalArgumentException to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // For a directory target the file name is guessed from the URI and placed inside it.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // An existing file with overwrite off is returned untouched, with no started broadcast.
        if (overwrite || !toFile.exists()) {
            WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (lock != null) {
                    // Not reference counted, so the single release in finally frees it whatever
                    // happened.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // The download goes on without the lock if acquiring it is not supported.
                        e.printStackTrace();
                    }
                }
                broadcastDownloadingStarted(fromUri, toFile.getAbsolutePath(), sourceIntent);
                // The field lets onStartCommand and onDestroy flag this listener; the local keeps
                // this download on the same instance even if the field changes.
                this.progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                ProgressListener listener = this.progressListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                // With a null connection nothing is saved, yet toFile is still returned below.
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpFetcher.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        // FileNotFoundException is an IOException, so it is caught below and
                        // broadcast as an error.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpFetcher.saveToFile(connection, toFile, listener);
                }
                // Also returned after a mid-transfer cancel; onHandleIntent checks the cancelled
                // flag before reporting completion.
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastDownloadError(fromUri, e.getMessage(), sourceIntent);
                return null;
            } finally {
                // Runs on every path, including exceptions that are not IOException.
                if (lock != null) {
                    if (lock.isHeld()) {
                        lock.release();
                    }
                }
            }
        } else {
            return toFile;
        }
    }

    /**
     * Like every broadcast here, copies the request's extras first so receivers can match it to
     * their request, then sets its own keys over them.
     */
    private void broadcastDownloadProgress(String fromUri, long readBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app628826.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev601399.app628826.extra.PROGRESS_BYTES", readBytes);
        intent.putExtra("com.mivorio.dev601399.app628826.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent before the connection opens, with the resolved absolute target path.
     */
    private void broadcastDownloadingStarted(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app628826.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev601399.app628826.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the absolute path of the saved or already existing file.
     */
    private void broadcastDownloadCompleted(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app628826.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev601399.app628826.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message is the IOException message or the invalid-parameters string, so it can be null.
     */
    private void broadcastDownloadError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app628826.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev601399.app628826.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for requests skipped while queued and for transfers stopped mid-way.
     */
    private void broadcastDownloadCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app628826.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }
}
