/*
 * Reads a URL's tags on a background thread and hands the TrackInfo, or null on any
 * RuntimeException, to the listener on the main thread.
 */
package com.ixlerel.dev9333.app1051329;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public UrlTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // A new retriever is used for each run and released in finally whether or not reading
        // succeeded. Only urls[0] is read, and any further urls are ignored.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the form with headers, as the plain one takes local paths only
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // not a track the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener is called without a null check, so it must be non-null; info may be null
        // here.
        listener.onTrackInfo(info);
    }
}
