/*
 * Background file removal for callers that must not block the main thread, reporting one combined
 * result.
 */
package com.pririvo.davidbisbal;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread and reports on the main thread whether all went. */
public class FileDeleteTask
extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for(String path : paths) {
            // With &=, every path is tried even after a failure, and one failure makes the result
            // false. With no paths, the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback must not be null; it runs on the main thread.
        callback.onDeleted(success);
    }
}
