/*
 * Marks one url as downloaded to a path in a named cache file while running as a foreground
 * service. The request is cancelled unless the action is SET_DOWNLOADED and all three extras are
 * present. Otherwise it prefers the live map that AudioCacheService holds for that name, then the
 * saved file, then a new empty map, and applies the change before saving. The reply carries every
 * extra of the request.
 */
package com.mivorio.dev842139.app997318;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (not the current one) and
 * broadcasts SAVED, CANCELLED (nothing to set) or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.mivorio.dev842139.app997318.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        if (!"com.mivorio.dev842139.app997318.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                || filename == null || key == null || path == null)
            result = "CANCELLED";
        else try
        {
            // When the service holds this map, the change also lands in the in-memory map that
            // other code uses, not only in the file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // Checking for the file first lets a missing file start a new map instead of failing
            // with FileNotFoundException and reporting ERROR.
            if (map == null && getFileStreamPath(filename).exists())
                map = AudioCacheMap.load(this, filename);
            if (map == null)
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // The file name is set first so the item already has its file by the time
            // setDownloaded notifies any status listener.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        }
        catch (Exception e)
        {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev842139.app997318.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply copies all request extras, including KEY and PATH, so receivers can tell which
        // update it answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
