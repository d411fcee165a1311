/*
 * Load, expand and save phases of a playlist service, each with an in-progress state and its
 * possible outcomes.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

/**
 * Status of a playlist service, kept in its shared preferences and sent with its broadcasts.
 */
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
