package com.melledex.songs.ikhits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and hands the result to a callback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultCallback
    {
        /** success is true when every path was deleted. */
        void onDeleted(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        // Using &= instead of a short-circuit means every path is tried even after a failure. No
        // paths at all gives true.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread.
        callback.onDeleted(success);
    }
}
