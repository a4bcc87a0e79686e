/*
 * Ties an ImageView to the asset path it was tagged with when loading began. The view is held
 * weakly, and the image is set only if the tag still names that path when the decode finishes.
 */
package com.ixlerel.dev9333.app1051329;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * An image view waiting for the bitmap of an asset. The view's tag holds the path it waits for; a
 * view rebound to another path since the request was made keeps its new image.
 */
public class ImageLoadRequest {
    /**
     * Weak, so a pending decode does not keep a destroyed view and its activity alive; once the
     * view is collected, the result is dropped.
     */
    private final WeakReference<ImageView> target;
    private final String assetPath;

    public ImageLoadRequest(ImageView target, String assetPath) {
        this.target = new WeakReference<ImageView>(target);
        this.assetPath = assetPath;
    }

    /** Called on the main thread with the decoded image. */
    void onLoaded(BitmapDrawable drawable) {
        ImageView view = target.get();
        if (view != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Clearing the tag marks the view as loaded, so any other request for this path that
            // finishes later no longer matches it.
            view.setTag(null);
        }
    }
}
