/*
 * Deletes a file through an AsyncTask: doInBackground deletes the first path given to execute() on
 * a worker thread, and onPostExecute passes the boolean result to the callback on the main thread.
 */
package com.lanrivel;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used and any further paths are ignored; execute() with no path at all
        // throws ArrayIndexOutOfBoundsException on the worker.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
