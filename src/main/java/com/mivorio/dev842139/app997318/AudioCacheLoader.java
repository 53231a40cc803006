package com.mivorio.dev842139.app997318;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map of the file FILENAME in the app's files, hands it to AudioCacheService.putCache and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (Exception e)
        {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev842139.app997318.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
