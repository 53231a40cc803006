/*
 * Keeps an in-memory table of cached audio downloads for the active cache file and drives
 * downloading, loading and saving by starting other services and listening to their local
 * broadcasts. Callers reach it through onStartCommand actions or the binder from onBind.
 * downloadUrl marks a URL queued, raises a foreground notification and starts FileDownloader,
 * whose broadcasts FileDownloaderReceiver turns into status changes and AudioCache broadcasts. The
 * active map sits in the cache field and is also registered by file name in a static table shared
 * through putCache and getCache. activeDownloads counts foreground starts, and when it falls to
 * zero the service saves unsaved changes and leaves the foreground.
 */
package com.mivorio.dev842139.app997318;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Used both by startForeground and by the progress notify in FileDownloaderReceiver, so
     * progress updates replace the foreground notification instead of adding a second one.
     */
    private final static int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Size handed to every AudioCacheMap built here: in the field initializer, in activateFile and
     * in onCreate.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    private FileDownloaderReceiver					downloaderReceiver;
    private AudioCacheSaverReceiver                 saverReceiver;
    private AudioCacheUpdaterReceiver               updaterReceiver;
    private AudioCacheLoaderReceiver                loaderReceiver;
    private NotificationManager 					notificationManager;
    private NotificationCompat.Builder 				notificationBuilder;
    /**
     * URLs whose downloads this service is tracking. addPendingUrl creates the set lazily, and the
     * receivers reset it to null once it empties, so null means nothing is pending; isPending
     * accepts that null.
     */
    private Set<String>                             pendingUrls;
    /**
     * Incremented by startForegroundNotification and decremented by the completion, cancel and
     * error handlers. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int                                     activeDownloads;
    /**
     * Static, so it outlives any one service instance and onDestroy. It is created lazily as a
     * ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Name of the file whose save is in flight. startSaving refuses a second save of the same name
     * until AudioCacheSaverReceiver clears it.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight. loadFile refuses a second load of the same name
     * until a loader result clears it.
     */
    private String loadingFileName;

    /**
     * File the active cache belongs to; it is also sent with each download so results can be
     * matched to it. Empty means no file has been chosen yet, which setCurrentFile treats as a
     * first activation that merges.
     */
    private String							        currentFileName = "";
    /**
     * When non-empty, AudioCacheSaverReceiver loads this file once the pending save ends, whatever
     * the outcome.
     */
    private String                                  queuedFileName = "";

    LocalBroadcastManager localBroadcastManager;
    /**
     * Both values are wall-clock milliseconds. A status change stamps lastUpdateTime and a
     * matching SAVED broadcast stamps lastSaveTime, and hasUnsavedChanges compares the two.
     */
    private long lastUpdateTime;
    private long lastSaveTime;

    /**
     * The counter is raised before startForeground. Each call must be matched by exactly one
     * decrement in a receiver, or the service never leaves the foreground.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * An empty or null name is ignored. A null cache removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name or when no map has been registered yet. Callers take null to
     * mean the file is not loaded.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0)
            return null;
        if (cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }


    private static final String PREFS_AUDIOCACHE = "AudioCacheService";
    /**
     * Stores a flag under the key "notfound_" plus the name in private SharedPreferences, so
     * mergeAndDeleteFile skips that name from then on. apply writes to disk asynchronously.
     */
    private static void setNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_AUDIOCACHE, Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Defaults to false, so a name that was never flagged, or an empty name, counts as found.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return false;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_AUDIOCACHE, Context.MODE_PRIVATE);
        if (preferences == null)
            return false;

        return preferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * Asks AudioCacheLoader to load the named file with the MERGE_AND_DELETE flag. The LOADED
     * branch of AudioCacheLoaderReceiver then merges the active entries into it and deletes the
     * file. Names already flagged as not found, and the current file, are skipped.
     */
    public void mergeAndDeleteFile(String filename)
    {
        if (filename.length() <= 0)
            return;

        if (isNotFound(this, filename))
            return;

        if (filename.equals(currentFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Only the file name goes into the intent; the map itself is placed in the static table under
     * that name first. A save for a name already in flight is dropped.
     */
    private void startSaving(String filename, AudioCacheMap state)
    {
        if (filename == null || filename.length() <= 0)
            return;
        if (state == null)
            return;
        if (filename.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, state);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FILENAME", filename);
        // Set before the service starts, so a second call for the same name that arrives before
        // the saver reports back is refused by the check above.
        savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: an update stamped 5000 and a save stamped 4000 give true; after a SAVED broadcast
     * stamps 6000 this returns false until the next status change.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Every status change in the active map stamps lastUpdateTime, which marks the cache as
     * unsaved. It rebroadcasts the state name and URL as STATUS_CHANGE and forwards the change to
     * externalListener when one is set.
     */
    private final CacheStatusListener cacheStatusListener = new CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState newState)
        {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app997318.extra.STATUS", newState.name());
            intent.putExtra("com.mivorio.dev842139.app997318.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(url, newState);
            }
        }
    };

    /**
     * Turns AudioCacheMap evictions into a DELETED broadcast on success, or an ERROR broadcast
     * with a formatted message when the file could not be removed.
     */
    private final AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener()
    {
        @Override
        public void onEvicted(String uri, String path, boolean success)
        {
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Java runs field initializers in textual order, so evictionListener above is already set when
     * this map is built. Moving this line above it would pass null. The status listener is
     * attached later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
    /**
     * Optional second receiver of status changes; it is checked for null before each call.
     */
    private CacheStatusListener externalListener;

    /**
     * Runs when the download counter drains and in onDestroy. A save starts only if a status
     * change came after the last confirmed save.
     */
    private void saveIfChanged()
    {
        if (!hasUnsavedChanges())
            return;

        startSaving(currentFileName, cache);
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so later
     * builds keep earlier values unless they are overwritten. The channel id matches the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename)
    {
        startSaving(filename, cache);
    }

    /**
     * Re-registers the active map under the current name before saving, so the table entry is this
     * exact object.
     */
    private void saveCurrent()
    {
        putCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * If no map is registered for the name, a fresh empty one becomes active and is registered,
     * and a disk load starts; in that case shouldMerge is ignored and the entries of the previous
     * map are not carried over. If a map exists, it is rewired to this service's listeners and,
     * when asked, the outgoing map is merged into it before it becomes active.
     */
    private void activateFile(String filename, boolean shouldMerge)
    {
        AudioCacheMap current = getCache(filename);
        if (current == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            loadFile(filename);
        }
        else
        {
            current.evictionListener = evictionListener;
            current.statusListener = cacheStatusListener;
            // Merging happens only when asked for and only between two distinct objects, so a map
            // is never merged into itself.
            if (shouldMerge && cache != null && current != cache)
            {
                current.mergeFrom(cache);
            }
            cache = current;
        }
        currentFileName = filename;
    }

    /**
     * Adding an element that is already present does nothing, so calling this again after
     * downloadUrl for the same URL does no harm.
     */
    private void addPendingUrl(String url)
    {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * A load already in flight for the same name is skipped. loadingFileName is set before the
     * service starts, and a matching queued name is cleared so the saver receiver does not load it
     * a second time.
     */
    void loadFile(String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;

        if (filename.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Like the other update methods below, this forwards to the active map and does nothing once
     * onDestroy has set cache to null.
     */
    @Override
    public void updateProgress(String fromUri, int progress)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public void updateProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setProgressAndStatus(fromUri, progress, status);
    }

    @Override
    public void updateStatus(String fromUri, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded)
    {
        if (cache != null)
            cache.setDownloaded(uri, downloaded);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage but carries an empty FILE extra and no
     * message. Receivers can tell the two apart by those extras.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URL is already pending, when the file is already on disk and is
     * announced as ALREADY_IN_CACHE, or when a download has started. It returns false for a
     * missing cache, an empty URI or unavailable storage. The pending check comes first and
     * accepts a null URI.
     */
    public boolean downloadUrl(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayPendingIntent)
    {
        if (isPending(uri))
            return true;

        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        // A record marked downloaded whose file no longer exists falls through and is downloaded
        // again.
        if (!overwriteExisting && cache.isDownloaded(uri))
        {
            String toPath = cache.getPath(uri);
            if ((new File(toPath)).exists())
            {
                cache.setStatus(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, toPath);
                return true;
            }
        }

        if (!StorageHelper.isStorageAvailable())
        {
            return false;
        }

        // Clears text left over from an earlier progress update before the notification is shown
        // again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted here, before FileDownloader starts. The matching decrement happens in whichever
        // receiver sees the DOWNLOADED, CANCELLED or ERROR result for this URL.
        startForegroundNotification(notification);

        cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        (new File(cache.getDirectory())).mkdirs();
        // The new path is created after the directory is made and stored in the map, and it is
        // read back from the map for the TO_PATH extra.
        String toPath = cache.createPath(uri);

        cache.setPath(uri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.mivorio.dev842139.app997318.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", autoplay);
        // The active file name goes with the request so FileDownloaderReceiver can tell whether a
        // result belongs to the current cache or to one that was switched away from.
        intent.putExtra("com.mivorio.dev842139.app997318.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayPendingIntent != null)
            intent.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.OVERWRITE", false);
        ArrayList<String> list= new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev842139.app997318.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        // Added after the service has started. The DOWNLOADING broadcast adds it again, which
        // leaves the set unchanged.
        addPendingUrl(uri);
        return true;
    }

    /**
     * Returns an empty string instead of null when there is no active cache.
     */
    public String getCacheDirectory()
    {
        if (cache == null)
        {
            return "";
        }

        return cache.getDirectory();
    }

    void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching to the name that is already current does nothing. The first switch, when no name
     * is set yet, merges the existing entries into the target file. Later switches save the
     * current file first and then switch without merging. When cache is null it goes straight to
     * activateFile without merging.
     */
    public void setCurrentFile(String filename)
    {
        if (filename.length() <= 0)
            return;
        if (cache != null)
        {
            if (filename.equals(currentFileName))
                return;

            if (currentFileName == null || currentFileName.length() <= 0)
            {
                activateFile(filename, true);
                return;
            }

            saveCurrent();
        }
        activateFile(filename, false);
    }

    /**
     * Safe to call with a null URL or before any download, because both nulls yield false.
     */
    boolean isPending(String url)
    {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    public boolean downloadFile(String uri)
    {
        return downloadUrl(uri, false, false, null);
    }

    /**
     * A cancel request is sent only for QUEUED or DOWNLOADING entries; other states are ignored.
     * No local state changes here; the status and counter are updated when FileDownloader
     * broadcasts CANCELLED.
     */
    public void cancelDownload(String uri)
    {
        if (cache == null)
            return;
        if (uri == null || uri.length() <= 0)
            return;
        CacheItem.CacheState state = cache.getStatus(uri);
        if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.mivorio.dev842139.app997318.FileDownloader.action.CANCEL",
                                               null,
                                               this.getApplicationContext(),
                                               FileDownloader.class);
            intent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev842139.app997318.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev842139.app997318.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false when deletion does not apply. It returns true when deletion has started or
     * there was nothing on disk; the real outcome arrives later as DELETED or ERROR. An empty
     * stored path returns true and leaves the record untouched.
     */
    public boolean deleteCachedFile(final String url)
    {
        if (cache == null || url == null || url.length() <= 0)
            return false;
        if (!StorageHelper.isStorageAvailable())
            return false;
        if (!cache.isDownloaded(url))
            return false;

        final String filePath = cache.getPath(url);
        if (filePath == null || filePath.length() <= 0)
            return true;
        if ((new File(filePath)).exists())
        {
            // The delete runs in FileDeleteTask and its result comes back through this listener.
            // The record is reset to not downloaded and READY only on success.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                @Override
                public void onDeleteResult(boolean success)
                {
                    if (success)
                    {
                        cache.setDownloaded(url, false);
                        cache.setStatus(url, CacheItem.CacheState.READY);
                        broadcastDeleted(url, filePath);
                    }
                    else
                    {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file,filePath));

                    }
                }
            });
            task.execute(filePath);
        }
        else
        {
            // The file is already gone, so the record is reset at once and no DELETED broadcast is
            // sent.
            cache.setDownloaded(url, false);
            cache.setStatus(url, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * When there is no active cache, this and the lookups below return neutral defaults: an empty
     * item, false or an empty string.
     */
    @Override
    public CacheItem getCacheItem(String uri)
    {
        if (cache != null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    @Override
    public boolean isInCache(String uri)
    {
        if (cache != null)
            return cache.contains(uri);
        return false;
    }

    @Override
    public boolean hasCachedFile(String uri)
    {
        if (cache != null)
            return cache.isDownloaded(uri);
        return false;
    }

    @Override
    public String getFilePath(String uri)
    {
        if (cache != null)
            return cache.getPath(uri);
        return "";
    }

    @Override
    public String getCacheFileName(String uri)
    {
        if (cache != null)
            return cache.getFileName(uri);
        return "";
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is created for each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel, which API 26 and later require before a notification can
     * be posted on it. It then makes sure a usable map is active and registers the four local
     * receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the AudioCacheMap.EMPTY instance is replaced, so listeners are never
        // attached to AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            // Receives broadcasts from FileDownloader
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997318.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app997318.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app997318.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app997318.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app997318.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            // Received broadcasts from AudioCacheSaver
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997318.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app997318.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app997318.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the name at registration means a leftover name cannot block the next
                // save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Received broadcasts from AudioCacheLoader
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997318.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app997318.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app997318.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app997318.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so loadFile is not refused for a stale name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Received broadcasts from AudioCacheUpdater
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997318.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app997318.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app997318.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches the service after its map is
     * dropped. saveIfChanged must run before cache is set to null, because startSaving returns
     * early without a map. The listeners are detached so the static table does not keep calling
     * into this destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app997318.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev842139.app997318.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file. The LOAD_CACHE
            // branch below does the same.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change has come after
            // the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app997318.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev842139.app997318.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev842139.app997318.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev842139.app997318.AudioCache.action.DOWNLOAD"))
        {
            downloadUrl(intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FROM_URI"),
                        intent.getBooleanExtra("com.mivorio.dev842139.app997318.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY_INTENT"));

        }
        else if (action.equals("com.mivorio.dev842139.app997318.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Reacts only when the reported name matches savingFileName, so results for other saves are
     * ignored. Every outcome clears savingFileName and starts any queued load. Only SAVED stamps
     * lastSaveTime, so after a cancelled or failed save hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997318.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev842139.app997318.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app997318.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app997318.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the DOWNLOADED branch starts for downloads
     * that finished for a cache file other than the current one. Each outcome releases a pending
     * URL and its counter slot. Only SAVED fires the autoplay intent and broadcasts DOWNLOADED,
     * and it does so even for URLs that are not pending.
     */
    public class AudioCacheUpdaterReceiver  extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997318.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY_INTENT");
                    if (autoplayPendingIntent != null) {
                        try {
                            // A cancelled PendingIntent throws CanceledException, which is ignored
                            // so the remaining bookkeeping still runs.
                            autoplayPendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }

                if (isPending(url))
                {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(url, path);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(url, path);
                }
            }
            else if ("com.mivorio.dev842139.app997318.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;

                if (isPending(url))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev842139.app997318.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;

                if (isPending(url))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Turns AudioCacheLoader results into changes of the active map. A LOADED result with the
     * merge flag takes the mergeAndDeleteFile path; a plain LOADED result activates the loaded
     * file if it is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997318.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app997318.extra.MERGE_AND_DELETE", false);
                // Example: the current file is "b" and mergeAndDeleteFile("a") ran. The entries of
                // map b are merged into map a, map a becomes active and is stored under "b", the
                // file "a" is deleted, "a" is flagged as not found and its table entry is removed.
                // If no map is registered for "a", nothing happens and no LOADED broadcast is
                // sent.
                if (mergeAndDelete)
                {
                    boolean deleted = false;
                    if (filename.length() > 0 && ! filename.equals(currentFileName))
                    {
                        AudioCacheMap other = getCache(filename);
                        if (other != null)
                        {
                            if (other != null)
                            {
                                other.evictionListener = evictionListener;
                                other.statusListener = cacheStatusListener;
                                if (other != cache && cache != null)
                                {
                                    other.mergeFrom(cache);
                                }
                                cache = other;
                                putCache(currentFileName, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File existingFile = getFileStreamPath(filename);
                            String existingPath = existingFile.getAbsolutePath();
                            if (existingFile.exists())
                            {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                    @Override
                                    public void onDeleteResult(boolean success)
                                    {
                                        if (!success)
                                            broadcastErrorMessage(existingPath, getString(R.string.unable_to_delete_file,existingPath));
                                    }
                                });
                                task.execute(existingPath);
                            }
                            deleted = true;
                            setNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0)
                            {
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }
                    }
                    if (deleted)
                    {
                        // Stamping the update time makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged map under the current name.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else
                {
                    // A load result for a file that is no longer current is ignored. For the
                    // current file, activateFile finds the registered map and merges the previous
                    // entries into it.
                    if (filename.equals(currentFileName))
                    {
                        activateFile(filename, true);
                        if (filename.equals(queuedFileName))
                            queuedFileName = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app997318.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev842139.app997318.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // With the merge flag, a missing file is only flagged, so mergeAndDeleteFile will
                // not ask for it again. Without it, an error is broadcast only if the name matches
                // the load in flight.
                String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app997318.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    setNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app997318.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app997318.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are silent. Only the load in flight reports an error and
                // clears loadingFileName.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * isCurrent is true when the broadcast's cache file name matches the current file. Results for
     * other files still update the active map if it already holds the URL; otherwise DOWNLOADING,
     * PROGRESS, CANCELLED and ERROR are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.AUDIO_CACHE_FILENAME");
            // Computed once from the extra, before any branch runs, so every branch compares
            // against the same current name.
            final boolean isCurrent = (filename != null && filename.equals(currentFileName));
            if ("com.mivorio.dev842139.app997318.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FROM_URI");
                // A matching download moves to DOWNLOADING, is added to the pending set and is
                // rebroadcast under the AudioCache action with its target path.
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !cache.contains(fromUri)))
                    return;

                final String toPath = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.TO_PATH");
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                addPendingUrl(fromUri);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev842139.app997318.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Both blocks below can run for one broadcast. Example: a download for file "x"
            // finishes while "y" is current and the active map holds the URL. The map is marked
            // downloaded, and AudioCacheUpdater is also asked to record it in "x".
            if ("com.mivorio.dev842139.app997318.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isCurrent || cache.contains(fromUri))
                {
                    final String toPath = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Must be checked before the uri is removed from the pending list
                    boolean decrement = (isCurrent || isPending(fromUri));

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // The counter drops only for downloads started for the current file or tracked
                    // as pending.
                    if (decrement)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                if (! isCurrent)
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.TO_PATH");
                    if (filename == null || filename.isEmpty())
                        return;
                    if (fromUri == null || fromUri.isEmpty())
                        return;
                    if (toPath == null || toPath.isEmpty())
                        return;
                    // Passes on the original extras plus the file name, key and path to
                    // AudioCacheUpdater, which reports back through the AudioCacheUpdater
                    // broadcasts handled above.
                    Intent setIntent = new Intent("com.mivorio.dev842139.app997318.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheUpdater.class);
                    if (intent != null)
                        setIntent.putExtras(intent.getExtras());
                    setIntent.putExtra("com.mivorio.dev842139.app997318.extra.AUDIO_CACHE_FILENAME", filename);
                    setIntent.putExtra("com.mivorio.dev842139.app997318.extra.KEY", fromUri);
                    setIntent.putExtra("com.mivorio.dev842139.app997318.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                }
                return;
            }

            if ("com.mivorio.dev842139.app997318.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !cache.contains(fromUri)))
                    return;

                // Missing extras default to zero. The path is cut to its last segment for display,
                // so "/a/b/song.mp3" becomes "song.mp3", and a backslash is tried only when there
                // is no slash.
                long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app997318.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app997318.extra.TOTAL_BYTES", 0L);
                String filePath = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.TO_PATH");
                if (filePath == null)
                    filePath = "";
                else
                {
                    int index = filePath.lastIndexOf('/');
                    if (index < 0)
                        index = filePath.lastIndexOf('\\');
                    if (index >= 0)
                        filePath = filePath.substring(index+1);
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(filePath)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Posting under the foreground notification's ID updates that notification in
                // place.
                notificationManager.notify(NOTIFICATION_ID, notification);
                return;
            }

            if ("com.mivorio.dev842139.app997318.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && ! cache.contains(fromUri)))
                    return;

                // The status is set for any matching URL, but the pending set and counter change
                // only when the download belongs to the current file or is pending.
                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                if (!isCurrent && !isPending(fromUri))
                    return;

                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }

            if ("com.mivorio.dev842139.app997318.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && ! cache.contains(fromUri)))
                    return;

                // Sends the downloader's message when there is one, and a generic error otherwise.
                // The same release rules as for CANCELLED apply afterwards.
                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev842139.app997318.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev842139.app997318.extra.ERROR_MESSAGE", errorMessage);
                    broadcastIntent.putExtra("com.mivorio.dev842139.app997318.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    broadcastError();
                }

                if (!isCurrent && !isPending(fromUri))
                    return;

                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
