/*
 * Serves asset images from one process-wide LRU cache keyed by asset path. getDrawable answers at
 * once from the cache, or returns null and decodes the image on the shared AsyncTask pool. The
 * decoded image is then put in the cache and passed to the ImageLoadRequest, both on the main
 * thread, so the cache is only written from the main thread. A caller must treat null as "still
 * loading" and let the request fill in the view.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's bitmaps of its assets, kept by asset path in a memory cache. An image not yet cached
 * is decoded off the main thread and handed to the request that asked for it.
 */
public class ImageCache {
    private static ImageCache instance;
    private final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Sized in KB, an eighth of the memory the app may use. */
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String path, BitmapDrawable drawable) {
                    // Weighs each entry in KB to match the KB budget: a 1000×1000 ARGB_8888 bitmap
                    // is 4,000,000 bytes and counts as 3906.
                    return drawable.getBitmap().getByteCount() / 1024;
                }
            };

    private ImageCache(Context context) {
        // Keeps only the Resources of the application context that getInstance passes in, so the
        // singleton holds no activity.
        resources = context.getResources();
    }

    /**
     * Synchronized, so two threads asking at the same moment for the first time cannot create two
     * caches.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached image of the asset, or null after starting to decode it; the decoded
     * image is then cached and handed to request on the main thread.
     */
    public BitmapDrawable getDrawable(final String assetPath, final ImageLoadRequest request) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            // No decode in progress is tracked. Two requests for the same uncached path both
            // decode it, and the later put replaces the earlier entry.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = resources.getAssets().open(assetPath)) {
                        final BitmapDrawable decoded =
                                new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cache.put(assetPath, decoded);
                                request.onLoaded(decoded);
                            }
                        });
                    } catch (IOException e) {
                        // When the asset cannot be read, only a warning is logged. The request is
                        // never called, so its view keeps whatever it showed.
                        Log.w("ImageCache", "Unable to decode " + assetPath, e);
                    }
                }
            });
        }
        // Null whenever a decode was started, even when another request had already started one
        // for the same path.
        return drawable;
    }
}
