/*
 * Reads a track's info from the first asset descriptor on a background thread, closes that
 * descriptor whether the read returns or throws, and hands the result to the callback on the main
 * thread.
 */
package com.mivorio.dev842139.app997318;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads an asset track's tags in the background, then closes its descriptor. */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TaskHandle {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        try {
            return TrackInfo.read(afds[0]);
        } finally {
            // Close failures are swallowed so they never replace the read's result or its
            // exception.
            try {
                afds[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
