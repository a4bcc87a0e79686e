/*
 * Reads two grid settings from resources through the given Context. Because they are resource
 * values, each answer follows the resource qualifiers of the current configuration.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;

/**
 * Settings of the grids whose column count follows their width.
 */
public class DisplayHelper {

    /** Whether a grid adapts its column count to its width. */
    public static boolean isAdaptiveGrid(Context context) {
        // Read from the adaptive_grid boolean resource.
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /** The width in pixels that the grid's base column count is meant for. */
    public static int getDefaultGridWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels, rounding so a nonzero size
        // is at least one pixel.
        return context.getResources().getDimensionPixelSize(R.dimen.default_grid_width);
    }
}
