/*
 * Decides from Build.MANUFACTURER alone whether wallpaper setting is unavailable.
 */
package com.ixlerel.dev9333.app1051329;

import android.os.Build;

/**
 * Tells devices apart whose wallpaper can't be set.
 */
public class DeviceCheck {

    /** true on Amazon's devices, whose launcher keeps its own wallpaper. */
    public static boolean isWallpaperDisabled() {
        // Calling equalsIgnoreCase on the literal matches any letter case and yields false for a
        // null MANUFACTURER.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
