/*
 * Mutable record of one cached track: its CacheState, saved file, size and downloaded flag, all
 * public and set directly by callers.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * A track in the audio cache: its download and playback state and the file it is saved to.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * New items start in NONE, with no file name.
     */
    public CacheState state = CacheState.NONE;
    /** The path of the downloaded file. */
    public String fileName;
    public int size;
    public boolean downloaded;

    /** An item that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
