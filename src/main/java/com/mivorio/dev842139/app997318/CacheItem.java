package com.mivorio.dev842139.app997318;

/** One entry of the audio cache: a track's url, the name of its file in the cache directory, and its state. */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public final String url;
    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public CacheState state = CacheState.NONE;

    public CacheItem(String url)
    {
        this.url = url;
    }

    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
