/*
 * Holds the audio cache's items in a map ordered by access, which makes the least recently used
 * item the eldest. Once a put takes the map past its capacity, the eldest entry is dropped, and if
 * that item had a downloaded file, the file is deleted in the background. Mutators create items on
 * demand through obtain and report each status or download change to statusListener. save and load
 * write and read the whole map as JSON through an AtomicFile, keeping the access order.
 */
package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by url, least recently used first. Past its capacity the eldest item is evicted and its
 * file deleted. The files lie in one directory; items keep their file names.
 */
public class AudioCacheMap
{
    /**
     * Called on the main thread after an evicted item's file deletion finishes, with the url and
     * full path captured at eviction time.
     */
    public interface EvictionListener
    {
        void onEvicted(String uri, String path, boolean success);
    }

    /**
     * With capacity 0 this map never keeps an item: each put makes the size 1 > 0, so the entry
     * just added is also the eldest and is removed again.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read inside the synchronized mutators, so a listener runs while this map's lock is held.
     */
    public AudioCacheManager.CacheStatusListener statusListener;
    public EvictionListener evictionListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener)
    {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
        // The third argument, true, orders entries by access, so get and put move an entry to the
        // end and the eldest is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Checked after every put. For example, with capacity 2 and items a, b, putting c
                // makes the size 3, so a is evicted and removed.
                if (size() <= capacity)
                    return false;
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(CacheItem item)
    {
        // Items that were never downloaded, or that have no file name, own no file, so eviction
        // just drops them.
        if (!item.downloaded || item.fileName.length() <= 0)
            return;
        final String url = item.url;
        final String path = new File(getDirectory(), item.fileName).getPath();
        // The url and path are captured before the task runs because the item has already left the
        // map by the time the listener fires. The listener field is read only when the delete
        // finishes.
        new FileDeleteTask(success -> {
            if (evictionListener != null)
                evictionListener.onEvicted(url, path, success);
        }).execute(path);
    }

    private CacheItem obtain(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem(url);
            // A put here can evict the eldest item when the map is full.
            items.put(url, item);
        }
        return item;
    }

    private void changed(CacheItem item)
    {
        if (statusListener != null)
            statusListener.onStatusChanged(item.url, item.state);
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    /**
     * Unknown urls yield a fresh empty item, not null, so the getters below never return null. A
     * hit counts as an access and makes the item most recently used.
     */
    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url)
    {
        return getItem(url).state;
    }

    public synchronized boolean isDownloaded(String url)
    {
        return getItem(url).downloaded;
    }

    public synchronized String getFileName(String url)
    {
        return getItem(url).fileName;
    }

    public synchronized void setStatus(String url, CacheItem.CacheState state)
    {
        setProgressAndStatus(url, obtain(url).progress, state);
    }

    public synchronized void setProgress(String url, int progress)
    {
        setProgressAndStatus(url, progress, obtain(url).state);
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.CacheState state)
    {
        CacheItem item = obtain(url);
        item.progress = progress;
        item.state = state;
        changed(item);
    }

    public synchronized void setDownloaded(String url, boolean downloaded)
    {
        CacheItem item = obtain(url);
        item.downloaded = downloaded;
        changed(item);
    }

    /**
     * Only the file name is kept and the directory is dropped, so the file must lie in
     * getDirectory for getPath to find it again.
     */
    public synchronized void setPath(String url, String path)
    {
        obtain(url).fileName = new File(path).getName();
    }

    /** The path of the url's file, or of the file of that name, in the directory; "" when the url has no file. */
    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key is taken as a file name itself: "x.mp3" gives the directory plus
        // "/x.mp3". A known item with an empty file name gives "".
        String name = item != null ? item.fileName : key;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public String createPath(String url)
    {
        // The last path segment is kept, and each character outside letters, digits, '.', '_' and
        // '-' becomes '_'. For example, "a b.mp3?v=1" becomes "a_b.mp3_v_1". The hex hash prefix
        // keeps urls that share a last segment apart.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    public String getDirectory()
    {
        File dir = MivorioApplication.getAppContext().getExternalFilesDir("audio_cache");
        // With no external storage available the directory is "", and paths built from it are
        // relative.
        return dir != null ? dir.getPath() : "";
    }

    /** Takes the other map's items, which replace this map's items of the same urls. */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        ArrayList<CacheItem> others;
        // The other map's items are copied under its lock and then put under this one, so later
        // puts, and any evictions they cause, don't hold the other map's lock. The same CacheItem
        // objects become shared by both maps.
        synchronized (other)
        {
            others = new ArrayList<>(other.items.values());
        }
        for (CacheItem item : others)
            items.put(item.url, item);
    }

    /** Writes the map to the file of that name in the app's files. */
    synchronized void save(Context context, String filename) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        // Values iterate eldest first, so the saved order preserves recency for load.
        for (CacheItem item : items.values())
            array.put(new JSONObject().put("url", item.url).put("fileName", item.fileName)
                    .put("downloaded", item.downloaded).put("progress", item.progress).put("state", item.state.name()));
        byte[] bytes = new JSONObject().put("capacity", capacity).put("items", array).toString().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try
        {
            out.write(bytes);
            file.finishWrite(out);
        }
        catch (IOException e)
        {
            // failWrite discards the partial write and leaves the previous file in place before
            // the error is rethrown.
            file.failWrite(out);
            throw e;
        }
    }

    /** Reads a map from the file of that name in the app's files (FileNotFoundException when there is none). */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException
    {
        byte[] bytes = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // The loaded map has no listeners. If the file lists more items than its capacity, the
        // earliest ones are evicted as they are put.
        AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem(o.getString("url"));
            item.fileName = o.getString("fileName");
            item.downloaded = o.getBoolean("downloaded");
            item.progress = o.getInt("progress");
            // An unknown state name makes valueOf throw IllegalArgumentException, which this
            // method doesn't catch.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            map.items.put(item.url, item);
        }
        return map;
    }
}
