/*
 * Deletes the given paths on a background thread, then passes the result to the callback on the
 * main thread through onPostExecute.
 */
package com.evdatro.kpopringtoneoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on it whether all of them are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted. One failed delete makes the result false, but the
            // loop still tries every remaining path.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
