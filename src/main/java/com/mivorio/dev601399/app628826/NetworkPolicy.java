/*
 * Static gates that the cache code checks before using cached files, starting queued downloads, or
 * downloading and deleting. Each one returns true unconditionally, so no caller ever skips or
 * delays work because of it.
 */
package com.mivorio.dev601399.app628826;

/**
 * Network rules for the download cache. The app sets no restriction: cached files may be used,
 * and downloads and deletes may run at any time.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /**
     * Cached files may be used.
     */
    public static boolean isCacheAllowed() {
        return true;
    }

    /**
     * Queued downloads may start.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }

    /**
     * The cache service may download or delete a file.
     */
    public static boolean isAllowed() {
        return true;
    }
}
