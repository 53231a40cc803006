package com.mivorio.dev842139.app997318;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes AudioCacheService's cache map of FILENAME to that file in the app's files and broadcasts SAVED, CANCELLED
 * (no map of that name) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification of a cache file service, started as a foreground service. */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_file_notification, notification(this));
        String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = map == null ? "CANCELLED" : "SAVED";
        try
        {
            if (map != null)
                map.save(this, filename);
        }
        catch (Exception e)
        {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev842139.app997318.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev842139.app997318.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
