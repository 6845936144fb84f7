package com.elreza.roostersounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener on the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
