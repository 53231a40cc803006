package com.mivorio.dev842139.app997318;

import android.os.AsyncTask;

/** Reads the tags of a track at a URL or in a file (its path) in the background. */
public class UrlInfoTask extends AsyncTask<String, Void, TrackInfo> implements TaskHandle {
    private final InfoCallback callback;

    public UrlInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.read(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
