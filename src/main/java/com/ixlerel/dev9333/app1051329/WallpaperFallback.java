/*
 * Answers through two methods that always return false, so the chooser is never required and the
 * picker is never used, while start opens a chooser for the set-wallpaper action from the given
 * activity.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.Activity;
import android.content.Intent;

/**
 * The wallpaper picker that stands in when no app takes a photo through "set as".
 */
public class WallpaperFallback {

    /** Whether the "set as" chooser is required even where the wallpaper could be set directly. */
    public static boolean isRequired() {
        return false;
    }

    /** Whether the picker is used when no app handles ATTACH_DATA; else the photo is set directly. */
    public static boolean isAvailable() {
        return false;
    }

    public static void start(Activity activity) {
        // A chooser with a null title wraps ACTION_SET_WALLPAPER, so the person picks among the
        // apps that handle it.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
    }
}
