/*
 * Stages of loading, expanding and saving a playlist, each with running, outcome and error values;
 * saving alone has no cancelled value.
 */
package com.Lannevio.top.music;

/**
 * What the playlist manager did last; stored by name in its preferences.
 */
public enum PlaylistManagerStatus {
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
