/*
 * A one-shot AsyncTask, run as new FileDeleteTask(callback).execute(paths).
 */
package com.fenvirel.laguminang;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is executed with off the main thread, then tells the callback on the main
 * thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps the loop going after a failure, so every path is tried. A path that is
            // already missing makes delete() return false, and the result is false. With no paths
            // the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
