/*
 * The running, finished, failed and cancelled states of loading, expanding and saving, plus
 * UNKNOWN. Values are stored by name, so renaming a constant breaks values already stored.
 */
package com.mivorio.dev601399.app628826;

/**
 * Outcome of the last load, expand or save task of a playlist manager. Stored by name() in each
 * manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
