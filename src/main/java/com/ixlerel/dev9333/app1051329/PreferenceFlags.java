/*
 * Fixed feature switches that return constants; both are always on.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * The app's build-time switches; safe to read on any thread.
 */
public class PreferenceFlags {

    /** Whether tracks may be downloaded into the audio cache and played from it. */
    public static boolean isCachingEnabled() {
        // Always true, so the adapter's cache menu items depend only on whether the track is
        // downloadable.
        return true;
    }

    /** Whether queued downloads start by themselves. */
    public static boolean isQueuedDownloadEnabled() {
        return true;
    }
}
