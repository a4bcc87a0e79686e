/*
 * Declares the cache calls the players rely on, each addressing an item by the track's URI as its
 * key, plus StateListener for following state changes. Nothing here fixes how they behave.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.PendingIntent;

/**
 * What the players ask of the audio cache, by key (the track's URI): download, cancel and delete
 * cached files, and read or set each item's state. AudioCacheService implements it.
 */
public interface PlaybackCache {

    /**
     * Told of each state an item of a cache map is given.
     */
    interface StateListener {
        /**
         * Gets the key along with the new state, so one listener can follow every item of a map.
         */
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    String getFilePath(String key);

    String getFileName(String key);

    boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean startDownload(String uri);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    void setCurrentFile(String fileName);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemSize(String key, int size);

    void setItemSizeAndState(String key, int size, CacheItem.CacheState state);

    void setItemDownloaded(String key, boolean downloaded);

    void preloadCacheFile(String fileName);

    String getCacheDirectory();
}
