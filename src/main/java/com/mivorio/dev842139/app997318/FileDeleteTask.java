/*
 * Deletes every given path on a background thread and reports a single combined result to the
 * optional listener on the main thread.
 */
package com.mivorio.dev842139.app997318;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its listener whether they are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A missing file counts as deleted. One failure makes the whole result false, while &=
            // keeps the loop going so later paths are still tried. With no paths the result is
            // true.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (listener != null)
            listener.onDeleteResult(success);
    }
}
