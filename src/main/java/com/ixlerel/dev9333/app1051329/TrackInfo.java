/*
 * Holds the title, album, artist and year tags, read once from a MediaMetadataRetriever and never
 * changed.
 */
package com.ixlerel.dev9333.app1051329;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. A tag the track lacks is null.
 */
public class TrackInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    /**
     * Reads the tags of the source the retriever is set to.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source set. The constructor neither sets nor
        // releases it; releasing stays the caller's job.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
