/*
 * Keeps an attached adapter only while the view is in a window, clearing it on detach so item
 * views are recycled and the adapter is released.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views instead of keeping them, and nothing here
        // restores the adapter if the view is later reattached.
        swapAdapter(null, true);
    }
}
