/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND builds an expanded playlist from string-array
 * resources, and SAVE writes the current playlist to a file. The static loadedPlaylist carries
 * results between these steps, so EXPAND and SAVE act on whatever LOAD or setLoadedPlaylist left
 * there. setStatus keeps progress both in a field and in private preferences, and the static
 * isLoading, isExpanding and isSaving helpers read those preferences from any Context. Outcomes go
 * out as local broadcasts, and CANCEL is handled in onStartCommand so it can interrupt a running
 * step.
 */
package com.mivorio.dev842139.app997318;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554348_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist; successful LOAD and EXPAND replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can reach the
     * loader the worker thread is using; savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set during EXPAND so onStartCommand or onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the value stored in preferences; broadcastError puts its name in EXTRA_STATUS, so
     * setStatus has to run before each broadcastError call.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches on the
     * worker thread.
     */
    private volatile boolean cancelled;
    static final String ACTION_LOAD =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.action.LOAD";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev842139.app997318.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_EXPAND =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.action.CANCEL";
    static final String BROADCAST_ERROR =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME =
            "com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS =
            "com.mivorio.dev842139.app997318.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev842139.app997318.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev842139.app997318.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev842139.app997318.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev842139.app997318.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev842139.app997318.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key under which saveStatus writes the LoadStatus name.
     */
    static final String PREF_STATUS = "STATUS";
    /**
     * Name of the private preferences file that holds the status.
     */
    static final String PREFS_NAME =
            "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager";
    public Audio554348_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio554348_PlaylistManager");
    }
    /**
     * Create an Intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio554348_PlaylistManager.ACTION_LOAD, null,
                context, Audio554348_PlaylistManager.class);
        intent.putExtra(Audio554348_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of zero turns off the age check in loadPlaylist, so a playlist loaded from
        // this intent is never rejected as STALE; an intent without this extra gets one day
        // instead.
        intent.putExtra(Audio554348_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    /**
     * Get the last playlist loaded
     */
    static Playlist getLoadedPlaylist() {
        return Audio554348_PlaylistManager.loadedPlaylist;
    }
    /**
     * Determine if the playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
        // Reads the persisted status, so the answer reflects the last setStatus call rather than
        // an in-memory field.
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    /**
     * Determine if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.EXPANDING);
    }
    /**
     * Determine if the playlist is being saved or expanded
     */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expand can end with a save when
        // SAVE_AFTER_EXPANDING is set.
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }
    /**
     * Read the status stored in the preferences
     */
    private static LoadStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the preference has never been written.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(Audio554348_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(Audio554348_PlaylistManager.PREF_STATUS)) {
                // valueOf turns the stored name back into a constant and expects one of the
                // LoadStatus names, as written by saveStatus.
                status = LoadStatus.valueOf(settings.getString(
                        Audio554348_PlaylistManager.PREF_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * Get the prefix of the actions and broadcasts
     */
    public static String getActionPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a shorter
        // prefix without the Audio554348 segment.
        return "com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.";
    }
    /**
     * Set the playlist loaded
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio554348_PlaylistManager.loadedPlaylist = playlist;
    }
    /**
     * Save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename is reported as ERROR_SAVING before
        // any loader is made; for example, EXPAND with SAVE_AFTER_EXPANDING set but no filename
        // extra ends here.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Stored in the shared field; while status is SAVING, onDestroy leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        // Save the playlist
        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls isSaving sees the
            // finished state.
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, since the success path returns above.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Set and store the current status
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // saveStatus uses commit, so the value is written to disk before setStatus returns and the
        // next step begins.
        this.saveStatus(Audio554348_PlaylistManager.PREF_STATUS, status);
    }
    /**
     * Store a status in the preferences
     */
    private void saveStatus(String pref, LoadStatus status) {
        SharedPreferences settings =
                getSharedPreferences(Audio554348_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Broadcast that the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio554348_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio554348_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Broadcast an error with the current status
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio554348_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS comes from the status field, not a parameter; filename and playlistId are
        // added only when non-null.
        intent.putExtra(Audio554348_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio554348_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio554348_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, because every result and error broadcast goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running; a pending or running load is stopped by marking its
        // loader CANCELLED.
        if (status != LoadStatus.SAVING) {
            // Cancel loading
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (Audio554348_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading reports true for the
            // whole branch.
            setStatus(LoadStatus.LOADING);
            // Get the filename to load
            final String filename =
                    intent.getStringExtra(Audio554348_PlaylistManager.EXTRA_FILENAME);
            // Get the max age of the playlist
            final long maxAgeMillisecs = intent.getLongExtra(
                    Audio554348_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // Check filename
            if (filename == null || "".equals(filename)) {
                // A missing or empty EXTRA_FILENAME fails at once with ERROR_LOADING.
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Abort if cancelled
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // Any of the three cancel signals takes precedence over a result, and the branch
                // reports CANCELLED_LOADING through BROADCAST_ERROR rather than a not-loaded
                // broadcast.
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Broadcast result
            if (playlist != null) {
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(Audio554348_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is published to the static field before the broadcast is sent,
                    // so receivers can fetch it with getLoadedPlaylist.
                    Audio554348_PlaylistManager.setLoadedPlaylist(playlist);
                    result.putExtra(Audio554348_PlaylistManager.EXTRA_FILENAME, filename);
                    result.putExtra(Audio554348_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
            }
            else {
                // A null result without cancellation; EXTRA_STATUS carries the status set inside
                // loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING.
                Intent result = new Intent();
                result.setAction(Audio554348_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(Audio554348_PlaylistManager.EXTRA_STATUS, status.name());
                result.putExtra(Audio554348_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
            }
        }
        else if (Audio554348_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Get the loaded playlist
            Playlist playlist = Audio554348_PlaylistManager.getLoadedPlaylist();
            // EXPAND needs a playlist left by an earlier LOAD or setLoadedPlaylist.
            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Playlist ID
            String playlistId = playlist.id;
            // Each of the four ids has to name a string-array resource; a missing extra gives 0,
            // which getStringArray cannot resolve and answers with Resources.NotFoundException.
            int filesResId =
                    intent.getIntExtra(Audio554348_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(Audio554348_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(Audio554348_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(Audio554348_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            // Get the filename to save to
            String filename =
                    intent.getStringExtra(Audio554348_PlaylistManager.EXTRA_FILENAME);
            // Save the expanded playlist if true
            boolean saveAfterExpanding = ("".equals(filename) ? false :
                    intent.getBooleanExtra(
                    Audio554348_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
            // Expand the playlist
            Playlist expandedPlaylist = null;
            // A CANCEL received before this point ends the branch before any expander is created.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                // Get resources
                Resources res = getResources();
                if (res != null) {
                    // Expand the playlist
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Besides the id and name passed to the constructor, the expanded playlist
                        // copies source, shuffle mode, repeat mode and owner class from the loaded
                        // one.
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.ownerClassName = playlist.ownerClassName;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                    }
                }
            }
            // Don't save anything if cancelled
            if (expander != null && expander.isCancelled()) {
                // A cancel that arrives during expand discards the result, so neither
                // loadedPlaylist nor the file is replaced.
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Broadcast result
            if (expandedPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService is notified before loadedPlaylist is replaced and the broadcast
                // goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent result = new Intent();
                    result.setAction(Audio554348_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio554348_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                    result.putExtra(
                            Audio554348_PlaylistManager.EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(result);
                }
                // Save playlist
                if (saveAfterExpanding) {
                    // saveAfterExpanding is false for an empty filename; for a null filename the
                    // extra is taken as given, and savePlaylist then reports ERROR_SAVING after
                    // EXPANDED was already broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                // Reached when no expanded playlist was built, for example when getResources
                // returned null.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (Audio554348_PlaylistManager.ACTION_SAVE.equals(action)) {
            // SAVE writes the static loadedPlaylist; savePlaylist sets SAVING again and handles a
            // null playlist or filename itself.
            setStatus(LoadStatus.SAVING);
            Playlist playlist = Audio554348_PlaylistManager.getLoadedPlaylist();
            String filename =
                    intent.getStringExtra(Audio554348_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (Audio554348_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
    /**
     * Load the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader for every load, stored in the field so a CANCEL can reach it while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Load the playlist
                long currentTimeMillis = System.currentTimeMillis();
                // The current time is read before load, so time spent reading the file does not
                // count toward the age.
                long playlistAge;
                loader.load(this, filename);
                // Abort if cancelled
                if (loader.isCancelled()) return playlist;
                // Abort if stopped
                if (loader.isFailed()) return playlist;
                // For example, with maxAgeMillisecs at one day (86,400,000 ms), a playlist stamped
                // two days ago gives an age of about 172,800,000 and is STALE. A timestamp in the
                // future gives a negative age and is STALE too, and a max age of 0 skips the
                // check.
                playlistAge = currentTimeMillis - loader.timestamp;
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }
                // Get the playlist
                playlist = loader.parse(this);
                // FRESH is stored and AudioService notified only after parse returns.
                setStatus(LoadStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND instead of ERROR_LOADING; this catch has to come
                // before the IOException one because FileNotFoundException is a subclass of it.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        // Null on cancel, failure, staleness or exception; the caller tells these apart through
        // the status and its own cancel checks.
        return playlist;
    }
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (Audio554348_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel loading
                if (loader != null) {
                    // Marks the loader through its state field directly instead of waiting for the
                    // queue.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expanding
                if (expander != null) {
                    expander.cancel();
                }
                // Stop self
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
