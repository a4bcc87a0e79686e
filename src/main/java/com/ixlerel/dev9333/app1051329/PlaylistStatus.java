/*
 * Lists the stages a playlist goes through while it is loaded, expanded and saved, with the
 * possible outcomes of each stage.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * The steps and outcomes of a PlaylistManager's work. The managers store them by name, so a
 * renamed constant no longer reads back.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
