/*
 * Deletes one path, the first execute argument, on a worker thread and hands the outcome to the
 * listener on the main thread.
 */
package com.Lannevio.top.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on it whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A path that was already absent also reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.listener.onResult(deleted);
    }
}
