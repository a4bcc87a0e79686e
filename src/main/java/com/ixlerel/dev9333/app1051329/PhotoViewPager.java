/*
 * Adds one package-visible field, activeView, to ViewPager; its constructor takes XML attributes,
 * so it is created by layout inflation.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo viewer's pager of photos.
 */
public class PhotoViewPager extends ViewPager {
    /** The page view the user acts on; cleared when another page is selected. */
    View activeView;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
