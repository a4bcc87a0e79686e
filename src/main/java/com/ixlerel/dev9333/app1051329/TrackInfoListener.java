/*
 * Callback that receives a track's tags, or null when reading failed.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Told, on the main thread, of the tags a track-info task read: null when the track could not be
 * read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
