/*
 * Background task that reads a track's tags from an asset file descriptor with
 * MediaMetadataRetriever. It hands the resulting TrackInfo to the listener in onPostExecute, or
 * null when the retriever could not read the track. Only the first descriptor passed in is read.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length restrict the retriever to this asset's slice of the
            // shared file descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // not a track the retriever can read
            return null;
        } finally {
            // This runs on every path, failures included, so the descriptor is always closed and
            // must not be reused after the task runs.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
