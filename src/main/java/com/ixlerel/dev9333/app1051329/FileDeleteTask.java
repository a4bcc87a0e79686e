/*
 * Deletes the file at the first path passed to execute on a worker thread, then hands the boolean
 * from File.delete to the Callback on the main thread.
 */
package com.ixlerel.dev9333.app1051329;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells its callback on the main
 * thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and File.delete reports a failure or a missing file as
        // false rather than throwing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
