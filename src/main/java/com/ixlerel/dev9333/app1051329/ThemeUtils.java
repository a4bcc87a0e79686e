/*
 * Reads values from a context's theme: the resource id or colour an attribute holds, and the
 * active and inactive control colours derived from them.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes and the colours the players tint their controls with.
 */
public class ThemeUtils {

    /** The resource id an attribute of the context's theme refers to, or 0 if it is unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; resourceId is also
        // 0 when the attribute holds a literal value rather than a resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A context wearing the given theme style over the given context's theme. */
    public static Context createThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The active colour of a themed context: its primary text colour. */
    public static int getForegroundColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The inactive colour: the active colour blended half with the theme's primary colour. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // At 0.5 each channel is averaged and truncated, e.g. 0xFFFFFFFF with 0xFF000000 gives
        // 0xFF7F7F7F.
        return ColorUtils.blendARGB(activeColor, getAttrColor(themed, R.attr.colorPrimary), 0.5f);
    }

    /** The colour a colour attribute of the context's theme holds. */
    public static int getAttrColor(Context context, int attr) {
        // TypedArrays are pooled, so the array is recycled in finally. An unset attribute yields
        // 0, which is transparent black.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
