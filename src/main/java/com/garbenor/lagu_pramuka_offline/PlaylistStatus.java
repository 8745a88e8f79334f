/*
 * Names the phases of loading, expanding and saving a playlist, each with its outcomes, plus
 * UNKNOWN.
 */
package com.garbenor.lagu_pramuka_offline;

public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
