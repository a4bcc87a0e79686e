/*
 * Looks up the app name: getAppNameId reads the label's resource id from the application info, and
 * getAppName turns any string id into its text.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;

/**
 * The app's name, which the players' share text falls back to when there is no track text.
 */
public class AppUtils {

    /** The string resource id of the app's name. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
