/*
 * Exercises AudioCacheService against a local HTTP server that serves fixed audio bytes, a 404 and
 * an HTML page. Robolectric only records the helper services the code starts, so runStarted drains
 * that queue and runs each FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * synchronously. It idles the main looper after each one, so their local broadcasts reach the
 * receiver registered in setUp, which keeps every one. Tests then check the recorded broadcasts
 * through received and states, the files on disk and the service's map. Static state, the maps
 * AudioCacheService keeps and the LocalBroadcastManager instance, is reset around each test so
 * that no test sees another's.
 */
package com.mivorio.dev842139.app997318;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService started and bound as the pages do; its helper services run on the intents it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the action and extra names used below.
     */
    private static final String P = "com.mivorio.dev842139.app997318.";
    /**
     * The served track: 40000 bytes, all set to 7 in setUp, compared byte for byte with each
     * downloaded file.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Notification> progressNotifications = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", "audio/mpeg", 200, AUDIO);
        serve("/other.mp3", "audio/mpeg", 200, AUDIO);
        serve("/page.html", "text/html; charset=utf-8", 200, "<html/>".getBytes());
        // missing.mp3 answers 404 and page.html a non-audio type: the two error cases.
        serve("/missing.mp3", "text/plain", 404, "no".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // StorageHelper reports storage only when its state is MEDIA_MOUNTED; one test unmounts it
        // later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs on the calling thread at execute, instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new LocalBroadcastManager for each test, so that the services of earlier tests hear nothing
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Snapshot of the download notification taken at the moment FileDownloader reports
                // a finished file.
                if (intent.getAction().endsWith("FileDownloader.broadcast.DOWNLOADED"))   // the last PROGRESS is shown
                    progressNotifications.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        // LocalBroadcastManager matches an intent only when all of its categories are in the
        // filter; adding DEFAULT lets intents that carry it through, while intents with no
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Each map name used by these tests is cleared.
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat", "Audio554344_cache.dat"})
            AudioCacheService.putCache(name, null);   // the static maps outlive a test as they outlive a service
    }

    private void serve(String path, String type, int code, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The body length is sent as the exact Content-Length before the body is written.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static Intent cacheIntent(String action, String url) {
        // An explicit intent to AudioCacheService; url may be null, as it is for START.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return intent.putExtra(P + "extra.FROM_URI", url);
    }

    private static ServiceController<AudioCacheService> start(Intent intent) {
        // Flags 0 and start id 1; later commands on the same controller use ids 2 and 3.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /** Binds as the pages do: the binder's service gets the page's current file and merges its old one. */
    private static AudioCacheService bind(String oldFile) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service comes from the binder's weak reference, which the controller still holds at
        // that moment.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        // Each of the two calls starts an AudioCacheLoader, as the first check in
        // savesItsMapAndLoadsItBackAfterARestart counts.
        service.setCurrentFile("audio_cache.dat");
        service.mergeAndDeleteFile(oldFile);
        return service;
    }

    /**
     * Runs the helper services that were started, batch by batch as they start more, in order (a CANCEL reaches
     * FileDownloader at once), and then their broadcasts.
     */
    private List<String> runStarted() {
        List<String> names = new ArrayList<>();
        // Repeats because a handled service may start more, as a finished download starts a saver;
        // it ends at the first pass that finds nothing started.
        for (List<Intent> started = new ArrayList<>(); ; started.clear()) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                started.add(i);
            if (started.isEmpty())
                return names;
            // CANCEL intents go through onStartCommand before any intent of the batch is handled;
            // all intents, CANCEL included, are then handled in start order.
            for (Intent i : started)
                if (i.getAction() != null && i.getAction().endsWith("FileDownloader.action.CANCEL"))
                    Robolectric.buildIntentService(FileDownloader.class, i).create().get().onStartCommand(i, 0, 1);
            for (Intent i : started) {
                // getShortClassName gives ".FileDownloader" for a class in this package, and the
                // dot is dropped. Names are listed in start order, including names of services not
                // run below.
                String name = i.getComponent().getShortClassName().replace(".", "");
                names.add(name);
                if (name.equals("FileDownloader"))
                    Robolectric.buildIntentService(FileDownloader.class, i).create().get().onHandleIntent(i);
                else if (name.equals("AudioCacheLoader"))
                    Robolectric.buildIntentService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
                else if (name.equals("AudioCacheSaver"))
                    Robolectric.buildIntentService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
                else if (name.equals("AudioCacheUpdater"))
                    Robolectric.buildIntentService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
                // Idled after each service, so its broadcasts and posted work arrive before the
                // next service runs.
                shadowOf(getMainLooper()).idle();
            }
        }
    }

    /**
     * Values come in broadcast order; an intent without the extra adds null.
     */
    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().equals(P + action))
                values.add(i.getStringExtra(P + "extra." + extra));
        return values;
    }

    /**
     * Consecutive repeats collapse, so QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED reads as
     * QUEUED, DOWNLOADING, DOWNLOADED; only STATUS_CHANGE broadcasts whose FILE is the url count.
     */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().endsWith("STATUS_CHANGE") && url.equals(i.getStringExtra(P + "extra.FILE"))
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(i.getStringExtra(P + "extra.STATUS"))))
                states.add(i.getStringExtra(P + "extra.STATUS"));
        return states;
    }

    @Test
    public void downloadsIntoItsCacheDirectoryThenFindsItThenDeletesIt() throws Exception {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = start(cacheIntent("DOWNLOAD", url));
        AudioCacheService service = controller.get();
        // Starting a download puts the service in the foreground under the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // One downloader starts and nothing else, no saver among them.
        assertEquals(Arrays.asList("FileDownloader"), runStarted());

        String path = service.getFilePath(url);
        assertTrue(path.startsWith(service.getCacheDirectory() + File.separator));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertEquals(Arrays.asList(path), received("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertTrue(service.hasCachedFile(url));
        // The last snapshot shows the whole track: progress and maximum are both 40000, and the
        // text is the cached file's name.
        Notification progress = progressNotifications.get(progressNotifications.size() - 1);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The foreground state ends once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The second time it is found in the cache: nothing is fetched, nor is a download notified
        controller.withIntent(cacheIntent("DOWNLOAD", url)).startCommand(0, 2);
        assertEquals(Arrays.asList(path), received("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(runStarted().isEmpty());
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        controller.withIntent(cacheIntent("DELETE", url)).startCommand(0, 3);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(path), received("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(url));
        // Deleting removes the file, yet the url stays in the map: hasCachedFile is false while
        // isInCache is true.
        assertTrue(service.isInCache(url));
    }

    @Test
    public void errorsAndCancelsLeaveNoFileAndEndTheDownload() throws Exception {
        // START with no url starts the service without a download.
        ServiceController<AudioCacheService> controller = start(cacheIntent("START", null));
        AudioCacheService service = controller.get();
        for (String url : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            // downloadFile returns true here; it returns false once storage is unmounted below.
            assertTrue(service.downloadFile(url));
            runStarted();
            assertEquals(url, CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(url, new File(service.getFilePath(url)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        // One message per failed url, in order: the 404 message contains the code, and the HTML
        // one is the unacceptable-type string with the full Content-Type value.
        List<String> messages = received("AudioCache.broadcast.ERROR", "ERROR_MESSAGE");
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertEquals(app.getString(R.string.unacceptable_mime_type, "text/html; charset=utf-8"), messages.get(1));

        // Cancelled while queued: the downloader skips it
        String url = base + "/track.mp3";
        // The download and the cancel both start FileDownloader before either one runs, so the
        // next batch holds both.
        service.downloadFile(url);
        service.cancelDownload(url);
        assertEquals(Arrays.asList("FileDownloader", "FileDownloader"), runStarted());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A download asked for after the cancel runs
        Thread.sleep(2);
        service.downloadFile(url);
        runStarted();
        assertTrue(service.hasCachedFile(url));

        // No storage: nothing is started
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, downloadFile returns false and starts nothing, and
        // deleteCachedFile returns false even for the cached url.
        assertFalse(service.downloadFile(base + "/other.mp3"));
        assertTrue(runStarted().isEmpty());
        assertFalse(service.deleteCachedFile(url));
    }

    @Test
    public void savesItsMapAndLoadsItBackAfterARestart() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = bind("Audio554344_cache.dat");
        assertEquals(Arrays.asList("AudioCacheLoader", "AudioCacheLoader"), runStarted());   // neither file exists yet
        service.downloadFile(url);
        // With a current file set, the finished download is followed by a saver that writes
        // audio_cache.dat.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), runStarted());
        assertEquals(Arrays.asList("audio_cache.dat"), received("AudioCache.broadcast.SAVED", "FILENAME"));

        // Going to the background saves only a changed map
        ForegroundTracker.onBackground(app);
        Intent save = shadowOf(app).getNextStartedService();
        service.onStartCommand(save, 0, 2);
        assertTrue(runStarted().isEmpty());
        Thread.sleep(2);
        // The status change marks the map as changed, so the same save intent now starts a saver.
        service.updateStatus(url, CacheItem.CacheState.PLAYING);
        service.onStartCommand(save, 0, 3);
        assertEquals(Arrays.asList("AudioCacheSaver"), runStarted());
        service.onDestroy();

        // A new process: no maps in memory, the service loads the saved file
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService restarted = bind("Audio554344_cache.dat");
        runStarted();
        assertEquals(Arrays.asList("audio_cache.dat"), received("AudioCache.broadcast.LOADED", "FILENAME"));
        // The PLAYING state and the file survive the reload; getFilePath resolves a bare file name
        // too, as AudioCacheMap.getPath does.
        assertTrue(restarted.hasCachedFile(url));
        assertEquals(CacheItem.CacheState.PLAYING, restarted.getCacheItem(url).state);
        assertTrue(new File(restarted.getFilePath(url)).exists());
        assertTrue(new File(restarted.getFilePath(restarted.getCacheFileName(url))).exists());
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
        // An old map of default size with no eviction listener: a.mp3 downloaded with a path,
        // b.mp3 only queued, saved under the old name.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setPath("http://old/a.mp3", "/x/a.mp3");
        old.setDownloaded("http://old/a.mp3", true);
        old.setStatus("http://old/b.mp3", CacheItem.CacheState.QUEUED);
        old.save(app, "Audio554344_cache.dat");

        AudioCacheService service = bind("Audio554344_cache.dat");
        runStarted();
        assertTrue(service.hasCachedFile("http://old/a.mp3"));
        // The file name is the last segment of the stored path /x/a.mp3.
        assertEquals("a.mp3", service.getCacheFileName("http://old/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://old/b.mp3").state);
        // Merging deletes the old file and drops its map from the static store.
        assertFalse(app.getFileStreamPath("Audio554344_cache.dat").exists());
        assertNull(AudioCacheService.getCache("Audio554344_cache.dat"));
        service.downloadFile(base + "/track.mp3");
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), runStarted());
        // The next save writes the merged items into the current file.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isDownloaded("http://old/a.mp3"));

        // Once merged, the old file is not looked for again
        service.mergeAndDeleteFile("Audio554344_cache.dat");
        assertTrue(runStarted().isEmpty());
    }

    @Test
    public void downloadEndingAfterTheCurrentFileChangedIsRecordedInItsOwnFile() throws Exception {
        String url = base + "/track.mp3";
        // Created but neither started nor bound; a.dat becomes current, and the run loads it.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("a.dat");
        runStarted();
        service.downloadFile(url);
        // The current file changes while the download is still only queued.
        service.setCurrentFile("b.dat");
        // The start order across all batches: the downloader runs first, then saver, loader,
        // updater and saver.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater", "AudioCacheSaver"), runStarted());
        // The finished download lands in a.dat's map and not in the current b.dat one: marked
        // DOWNLOADED, with an existing file whose path the broadcast carried.
        assertFalse(service.isInCache(url));
        AudioCacheMap saved = AudioCacheMap.load(app, "a.dat");
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(url));
        assertTrue(new File(saved.getPath(url)).exists());
        assertEquals(Arrays.asList(saved.getPath(url)), received("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> evicted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // Capacity two; the eviction listener records each url with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> evicted.add(uri + " " + success));
        map.statusListener = (name, status) -> changes.add(name + " " + status);
        File file = new File(map.createPath("http://h/1.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        map.setPath("http://h/1.mp3", file.getPath());
        map.setDownloaded("http://h/1.mp3", true);
        map.setStatus("http://h/2.mp3", CacheItem.CacheState.QUEUED);
        map.getItem("http://h/1.mp3");                                 // used: 2 is now the eldest
        map.setStatus("http://h/3.mp3", CacheItem.CacheState.QUEUED);  // 2 goes, without a file to delete
        // Eviction effects are checked only after the main looper idles.
        shadowOf(getMainLooper()).idle();
        assertFalse(map.contains("http://h/2.mp3"));
        // Item 2 never had a path, so its eviction makes no listener call.
        assertTrue(evicted.isEmpty());
        map.setProgress("http://h/4.mp3", 5);                          // 1 goes with its file
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("http://h/1.mp3 true"), evicted);
        assertFalse(file.exists());
        // One status report per new url, in order; the items created by setPath and setProgress
        // report NONE.
        assertEquals(Arrays.asList("http://h/1.mp3 NONE", "http://h/2.mp3 QUEUED", "http://h/3.mp3 QUEUED", "http://h/4.mp3 NONE"), changes);

        // Merged items replace their own; an unknown url reads as an empty item; a file name resolves in the directory
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setProgressAndStatus("http://h/3.mp3", 50, CacheItem.CacheState.DOWNLOADING);
        // The merge replaces item 3 with the other map's item, whose progress is 50.
        map.mergeFrom(other);
        assertEquals(50, map.getItem("http://h/3.mp3").progress);
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("http://h/5.mp3"));
        // An item without a path reads as an empty string, not null.
        assertEquals("", map.getPath("http://h/3.mp3"));
        assertEquals(file.getPath(), map.getPath(file.getName()));
        // The shared EMPTY map ignores writes.
        AudioCacheMap.EMPTY.setStatus("x", CacheItem.CacheState.QUEUED);
        assertFalse(AudioCacheMap.EMPTY.contains("x"));
    }
}
