/*
 * Runs each page's PlaylistManager IntentService directly on LOAD, EXPAND, SAVE and CANCEL intents
 * built as its page builds them. Each outcome is judged by the last local broadcast and its STATUS
 * extra. run creates the service, calls onHandleIntent by reflection and idles the main looper so
 * the broadcast lands in the shared list. EXPAND fills the playlist set on the manager beforehand
 * from the page's four resource arrays and, with SAVE_AFTER_EXPANDING, writes it to the page's
 * JSON file. A later LOAD reads that file back, subject to MAX_AGE_MILLISECS. Tests therefore set
 * or clear each manager's static playlist before running it.
 */
package com.mivorio.dev842139.app997318;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The PlaylistManagers, started by intent as their pages start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share one prefix across all managers, while actions and broadcasts carry the page
     * name (see prefix).
     */
    private static final String EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.";
    private static final String FILE = "Audio554344_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in order; run and status read only its last entry, so earlier ones
     * are reached only by indexing back.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // One receiver covers the five broadcast kinds of all six managers, so any manager run
        // here is heard.
        for (String page : new String[]{"Audio554342", "Audio554343", "Audio554344", "Audio554348", "Audio554351", "Audio554352"}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(page) + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static String prefix(String page) {
        // For example, page "Audio554344" gives the package, then the page name, then
        // ".PlaylistManager.".
        return "com.mivorio.dev842139.app997318." + page + ".PlaylistManager.";
    }

    /** Starts the manager as a page does and runs the intent on it; returns the last broadcast's action end. */
    private String run(Class<? extends IntentService> manager, Intent intent) throws Exception {
        IntentService service = Robolectric.buildIntentService(manager, intent).create().get();
        // onHandleIntent is protected in IntentService, hence the reflection; called this way it
        // runs on the test thread, not the service's worker thread.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        ShadowLooper.idleMainLooper();
        // Expects at least one broadcast to have arrived; with an empty list this get throws.
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * maxAge is how old the saved file may be, in milliseconds, and still load; 86400000 is one
     * day.
     */
    private Intent load(String page, long maxAge) {
        return new Intent(prefix(page) + "action.LOAD").putExtra(EXTRA + "FILENAME", page + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Points the manager at the page's four resource arrays and asks it to save to the page's file
     * once expanded.
     */
    private Intent expand(String page) throws Exception {
        return new Intent(prefix(page) + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(page, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(page, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(page, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(page, "types"))
                .putExtra(EXTRA + "FILENAME", page + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static int array(String page, String name) throws Exception {
        // Looks up the R.array field by name, e.g. Audio554344_track_files, so one helper serves
        // every page.
        return R.array.class.getField(page + "_track_" + name).getInt(null);
    }

    /**
     * A trackless playlist carrying an id, AUTOMATIC source and ALL_TRACKS repeat. It is set on a
     * manager before EXPAND so the test can check that expansion keeps these fields.
     */
    private Playlist pending(String id) {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.id = id;
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return pe.build();
    }

    private String status() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadsNothingThenExpandsSavesAndLoadsFreshThenStale() throws Exception {
        Class<Audio554344_PlaylistManager> m = Audio554344_PlaylistManager.class;
        // No file has been written yet, so LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED", run(m, load("Audio554344", 86400000L)));
        assertEquals("NOT_FOUND", status());
        assertFalse(Audio554344_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));

        Audio554344_PlaylistManager.setCurrentPlaylist(pending("Audio554344/playlist_2"));
        assertEquals("PLAYLIST_SAVED", run(m, expand("Audio554344")));
        // EXPAND broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED, so the expanded one is
        // second to last.
        Intent expanded = broadcasts.get(broadcasts.size() - 2);
        assertEquals(prefix("Audio554344") + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("Audio554344/playlist_2", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist p = Audio554344_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, p.size());
        assertEquals("Station Two", p.getItem(1).title);
        assertEquals("track2.wav", p.getUrl(1));
        assertTrue(p.getItem(1).isAsset());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertFalse(Audio554344_PlaylistManager.isSaving(RuntimeEnvironment.getApplication()));

        // Cleared so the next LOAD must read the playlist back from the file.
        Audio554344_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(m, load("Audio554344", 86400000L)));
        Playlist loaded = Audio554344_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(p) && loaded.hasSameTracks(p));
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);

        File file = context.getFileStreamPath(FILE);
        // Backdating the file by two days puts it past the one-day limit, so LOAD refuses it as
        // STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", run(m, load("Audio554344", 86400000L)));
        assertEquals("STALE", status());
        // the page's createLoadIntent takes a playlist of any age
        assertEquals("PLAYLIST_LOADED", run(m, Audio554344_PlaylistManager.createLoadIntent(context, FILE)));
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsPagePlaylist() throws Exception {
        // Each manager is given its own pending playlist through its own static setter, and each
        // playlist has a distinct id.
        Audio554342_PlaylistManager.setLoadedPlaylist(pending("a"));
        Audio554343_PlaylistManager.setCurrentPlaylist(pending("b"));
        Audio554348_PlaylistManager.setLoadedPlaylist(pending("c"));
        Audio554351_PlaylistManager.setCurrentPlaylist(pending("d"));
        Audio554352_PlaylistManager.setSharedPlaylist(pending("e"));
        // Each row pairs a manager class with its page name for the loop below.
        Object[][] managers = {
                {Audio554342_PlaylistManager.class, "Audio554342", 2},
                {Audio554343_PlaylistManager.class, "Audio554343", 2},
                {Audio554348_PlaylistManager.class, "Audio554348", 3},
                {Audio554351_PlaylistManager.class, "Audio554351", 3},
                {Audio554352_PlaylistManager.class, "Audio554352", 2}};
        for (Object[] m : managers) {
            @SuppressWarnings("unchecked") Class<? extends IntentService> c = (Class<? extends IntentService>) m[0];
            String page = (String) m[1];
            // The page name is the assertion message, so a failure names the manager.
            assertEquals(page, "PLAYLIST_SAVED", run(c, expand(page)));
            assertEquals(page, "PLAYLIST_LOADED", run(c, load(page, 86400000L)));
        }
        assertEquals(3, Audio554348_PlaylistManager.getLoadedPlaylist().size());
        assertEquals("Song 2", Audio554351_PlaylistManager.getCurrentPlaylist().getItem(1).title);
        // The id set through setSharedPlaylist survives expansion, saving and loading.
        assertEquals("e", Audio554352_PlaylistManager.getSharedPlaylist().id);
    }

    @Test
    public void errorsAndCancelAreBroadcastWithTheirStatus() throws Exception {
        Class<Audio554344_PlaylistManager> m = Audio554344_PlaylistManager.class;
        // no file name
        assertEquals("ERROR", run(m, new Intent(prefix("Audio554344") + "action.LOAD")));
        assertEquals("ERROR_LOADING", status());
        // an unreadable file
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{items".getBytes());
        }
        // The file opens but does not hold a valid playlist, so LOAD reports PLAYLIST_NOT_LOADED
        // with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED", run(m, load("Audio554344", 0)));
        assertEquals("ERROR_LOADING", status());
        // nothing to expand
        Audio554344_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR", run(m, expand("Audio554344")));
        assertEquals("ERROR_EXPANDING", status());
        // nothing to save
        assertEquals("ERROR", run(m, new Intent(prefix("Audio554344") + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals("ERROR_SAVING", status());

        // a cancelled manager gives up the loading that it was asked for
        Intent cancel = new Intent(prefix("Audio554344") + "action.CANCEL", null, context, m);
        Audio554344_PlaylistManager service = Robolectric.buildIntentService(m, cancel).create().get();
        service.onStartCommand(cancel, 0, 1);
        service.onHandleIntent(load("Audio554344", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(prefix("Audio554344") + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals("CANCELLED_LOADING", status());
        assertFalse(Audio554344_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
    }
}
