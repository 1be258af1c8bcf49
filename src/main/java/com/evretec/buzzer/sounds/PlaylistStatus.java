package com.evretec.buzzer.sounds;

/**
 * What the PlaylistManager is doing and how it went.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each phase lists its in-progress state first, then its outcomes.
     */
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
