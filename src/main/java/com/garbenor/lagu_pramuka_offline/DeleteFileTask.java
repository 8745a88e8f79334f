/*
 * Runs File.delete for each given path on a background thread, then hands the combined result to
 * the callback on the main thread.
 */
package com.garbenor.lagu_pramuka_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean succeeded);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            // &= evaluates the delete every time, so every path is tried after a failure; one
            // failure, such as a missing file, makes the result false.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        callback.onComplete(succeeded);
    }
}
