/*
 * The states of a job, grouped by phase: loading, saving and expanding, each with its outcomes.
 */
package com.gallabex;

/**
 * Where a playlist manager's job stands. Stored by name in the manager's preferences and sent by
 * name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
