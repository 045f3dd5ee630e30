package quavonix.indie.rock.ws;

/**
 * The steps a playlist manager goes through; the last one is kept in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each end in a done, error or cancelled step; saving ends only in saved
     * or error.
     */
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
