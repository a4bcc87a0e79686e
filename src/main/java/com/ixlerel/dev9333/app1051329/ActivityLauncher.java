/*
 * Starts the given screen from the given activity by handing the intent straight to startActivity.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen from another.
 */
public class ActivityLauncher {

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
