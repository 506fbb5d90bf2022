package com.melledex.songs.ikhits;

/**
 * Status of the playlist manager's requests, stored in preferences and sent with its broadcasts.
 */
public enum PlaylistStatus
{
    /**
     * The first constant, so it is ordinal 0 and values()[0].
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    SAVED,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING
}
