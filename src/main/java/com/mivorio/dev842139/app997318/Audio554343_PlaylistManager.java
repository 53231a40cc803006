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

/**
 * Loads, saves or expands a Playlist in a background thread and broadcasts the outcome.
 * A loaded or expanded Playlist is kept as the current playlist; the broadcasts carry its id.
 */
public class Audio554343_PlaylistManager extends IntentService {
    
    /**
     * Status is stored in this preferences file so the static isLoading/isSaving/isExpanding
     * checks can read it from any context, even when no service instance is running.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev842139.app997318" + ".Audio554343" + ".PlaylistManager";
    
    /**
     * Max age used when a load Intent does not specify one (one day).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
    /**
     * Shared by the whole process; replaced only by a successful load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist sCurrentPlaylist;
    
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set on the main thread by ACTION_CANCEL and checked on the worker thread before loading or
     * expanding results are used.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader so cancel and onDestroy can reach a load that is running.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
	
    /**
     * The action to load a playlist.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action" + ".LOAD";
    /**
     * The action to save the playlist.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action" + ".SAVE";
    /**
     * The action to expand playlist items
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action" + ".EXPAND";
    /**
     * The action to cancel loading or expanding.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action" + ".CANCEL";
    /**
     * The filename extra for the <code>ACTION_xxx</code> actions
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app997318" + ".PlaylistManager.extra" + ".FILENAME";
    /**
     * The max age in milliseconds for a saved playlist to be considered usable.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app997318" + ".PlaylistManager.extra" + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app997318" + ".PlaylistManager.extra" + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app997318" + ".PlaylistManager.extra" + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app997318" + ".PlaylistManager.extra" + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app997318" + ".PlaylistManager.extra" + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app997318" + ".PlaylistManager.extra" + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app997318" + ".PlaylistManager.extra" + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app997318" + ".PlaylistManager.extra" + ".STATUS";
    /**
     * Sent when a playlist has been loaded; carries the filename and the playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED";
    /**
     * Sent when loading, saving or expanding the playlist fails or is cancelled; carries the status.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast" + ".ERROR";
    
    public Audio554343_PlaylistManager() {
        super("Audio554343_PlaylistManager");
    }

    /**
     * Action and broadcast names share this prefix, so receivers must filter on the full strings
     * built from it.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev842139.app997318" + ".Audio554343.PlaylistManager.";
    }
    
    /**
     * Sets the current Playlist that can be retrieved by all app classes.
     */
    static void setCurrentPlaylist(Playlist p) {
        Audio554343_PlaylistManager.sCurrentPlaylist = p;
    }
    
    /**
     * Gets the current Playlist that can be set from any app classes.
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Creates an Intent with appropriate data for loading a Playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio554343_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Whether the Playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than the field, so it reflects the last status written by
        // any run; UNKNOWN if none was ever stored.
        return (LoadStatus.EXPANDING.equals(getStoredStatus(context)));
    }
    
    /**
     * Whether the Playlist is loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading because an expand replaces the current playlist.
        LoadStatus status = getStoredStatus(context);
        return (LoadStatus.LOADING.equals(status) || LoadStatus.EXPANDING.equals(status));
    }
    
    /**
     * Whether the Playlist is saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING counts as saving because an expand may be followed by a save.
        LoadStatus status = getStoredStatus(context);
        return (LoadStatus.SAVING.equals(status) || LoadStatus.EXPANDING.equals(status));
    }
    
    /**
	 * Reads the status that was last stored by {@link #persistStatus}.
	 */
	private static LoadStatus getStoredStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			// The stored string must be a LoadStatus name; valueOf throws IllegalArgumentException
			// for any other value, so renaming a constant breaks reading values stored under the
			// old name.
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Stores a status in this service's private shared preferences.
	 * @param prefsKey The preferenceKey to set
	 * @param prefsValue The value to store for the preference
	 */
	private void persistStatus(String prefsKey, LoadStatus prefsValue){
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(prefsKey, prefsValue.name());
				// commit writes synchronously, so a status check made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}	
	
	/**
	 * Keeps the field and the stored copy in step. Error broadcasts read the field and the static
	 * checks read the stored copy.
	 */
	private void setStatus(LoadStatus status){
	    this.status = status;
	    this.persistStatus("STATUS", status);
	}
	
	private void savePlaylist(Playlist p, String filename){
        // A null playlist or an empty or null filename is reported as ERROR_SAVING without
        // attempting a save.
        if (p != null && filename != null && !"".equals(filename)){
            setStatus(LoadStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(p);
            if (this.playlistStore != null){
                try {
                    this.playlistStore.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    // Report the save to the caller only if there was no error
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    // The status must be set before this call because the error broadcast carries
                    // the current status name.
                    sendErrorBroadcast(filename, null);
                }
            }
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
	}
	
	private void sendSavedBroadcast(String fileName){
	    // Broadcast that we are done saving
        Intent broadcastIntent = new Intent();  
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);  
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    private void sendErrorBroadcast(String fileName, String playlistId){
        // Broadcast back to the caller that we have an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before sending, since this name is what receivers get as the
        // failure reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs){
        Playlist p = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null){
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // If the loader was cancelled or failed, null is returned and the status stays
                // LOADING; the caller decides what to broadcast.
                if (!this.playlistStore.isCancelled()) {
                    if (!this.playlistStore.isFailed()) {
                        long lastModified = this.playlistStore.timestamp;
                        long age = now - lastModified;
                        
                        // If caller specified a staleness criteria then make sure the playlist is fresh or return null
                        boolean acceptableAge = true;
                        // A max age of 0 or less skips the check. With one day (86,400,000 ms), a
                        // file saved two days ago has an age of 172,800,000 and is STALE. A
                        // timestamp in the future gives a negative age and is also STALE.
                        if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                            acceptableAge = false;
                            setStatus(LoadStatus.STALE);
                        }

                        if (acceptableAge) {
                            // Do the actual loading here in the background
                            p = this.playlistStore.parse(this);
                            setStatus(LoadStatus.FRESH);
                            AudioService.onPlaylistLoaded(p);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
	@Override
	public void onCreate() {
	    super.onCreate();
        // Every broadcast goes through this manager, so it must exist before the first intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
        // A running save is not cancelled
        if (!LoadStatus.SAVING.equals(status)
                && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())){
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())){
            this.expander.cancel();
        }
        
        super.onDestroy();
    }

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. 
	 * When this method returns, IntentService stops the service, as appropriate.
	 * Never run on the UI thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    // IntentService can pass a null intent; in that case nothing is done.
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(LoadStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default of one day applies only when the extra is absent; createLoadIntent
	            // always sends 0.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	            if (filename == null || "".equals(filename)) {
	                setStatus(LoadStatus.ERROR_LOADING);
	                sendErrorBroadcast(filename, null);
	            } else {
    	            Playlist p = loadPlaylist(filename, maxAge);
    	            // Allow cancel to over-ride normal return
                    if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (p != null) {
    	                // The status is set to fresh/stale inside the loadPlaylist method
                        if (p != null) {
                            // Broadcast that we have finished loading the playlist
                            Intent broadcastIntent = new Intent();  
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);  
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Hold on to a reference to this playlist locally
                            setCurrentPlaylist(p);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
    	            } else {
                        // Broadcast back to the caller that no playlist was loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND, ERROR_LOADING or LOADING,
                        // depending on how loadPlaylist ended.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
    	            }
	            }
        	} else if (ACTION_EXPAND.equals(action)) {
        	    setStatus(LoadStatus.EXPANDING);
        	    
        	    Playlist p = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding works only on the current playlist; without one, ERROR_EXPANDING is
                // sent with no filename or id.
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four ids
                    // must be supplied.
                    int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean persistPlaylist = false;
                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)){
                        persistPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // Allows cancel to over-ride normal return
                    if (cancelled) {
                        p = null;
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // A new expander replaces the reference each run so cancel and
                            // onDestroy act on the one that is running.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                // Read the resource arrays named by the Intent
                                String[] audioFilesResArray = r.getStringArray(audioFilesResId);
                                String[] trackTitlesResArray = r.getStringArray(trackTitlesResId);
                                String[] trackDescsResArray = r.getStringArray(trackDescsResId);
                                String[] trackTypesResArray = r.getStringArray(trackTypesResId);
                                // Copy the properties of the current Playlist to the expander
                                this.expander.source = currentPlaylist.source;
                                this.expander.shuffleMode = currentPlaylist.shuffleMode;
                                this.expander.repeatMode = currentPlaylist.repeatMode;
                                this.expander.ownerClassName = currentPlaylist.ownerClassName;
                                
                                // Do the actual expanding here in the background
                                p = this.expander.expand(audioFilesResArray, trackTitlesResArray, trackDescsResArray, trackTypesResArray).build();
                            }
                        }
                    }
                    
                    // When no expander was created, p is null and the result is reported as
                    // ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()){
                        if (p != null) {
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(p);
                            
                            // Broadcast back to the caller that we have successfully expanded the audioIndex items
                            Intent broadcastIntent = new Intent();  
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);  
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Hold on to a reference to this playlist locally
                            setCurrentPlaylist(p);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            
                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (persistPlaylist){
                                savePlaylist(p, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            // Broadcast back to the caller that we have an error
                            sendErrorBroadcast(null, playlistId);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        // Broadcast back to the caller that we have an error
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
        	} else if (ACTION_SAVE.equals(action)){
        	    // savePlaylist sets SAVING again; setting it here makes isSaving true before the
        	    // checks on the playlist and filename.
        	    setStatus(LoadStatus.SAVING);
        	    String filename = intent.getStringExtra(EXTRA_FILENAME);
        	    Playlist p = getCurrentPlaylist();
        	    savePlaylist(p, filename);
        	} else if (ACTION_CANCEL.equals(action)){
        	    // Cancelling is handled in onStartCommand
        	}
	    }
	}
	
    /** 
     * Called when the service is started.
     * Handles the cancel action at once, before the Intent is queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // This runs on the main thread before the intent is queued, so a cancel acts on the job
        // that is running instead of waiting behind it.
        if (intent != null){
            String action = intent.getAction(); 
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null){
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null){
                    this.expander.cancel();
                }
                // Stopping the service also quits the IntentService worker, so intents still in
                // the queue are not handled.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
