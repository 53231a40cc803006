/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Cancel requests are caught earlier, in onStartCommand on the main thread, and set
 * volatile flags that the worker checks. Each step records a LoadStatus both in a field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read
 * progress from any context without a service instance. The loaded or expanded playlist is kept in
 * a static field that ACTION_EXPAND and ACTION_SAVE then work on, so those actions depend on an
 * earlier load. Results go out as local broadcasts carrying the file name, playlist id or status
 * name.
 */
package com.mivorio.dev842139.app997318;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554344_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names share this prefix through prefix(); the extra keys use their
	 * own literal prefix.
	 */
	public static final String INTENT_PREFIX = "com.mivorio.dev842139.app997318.Audio554344.PlaylistManager.";
	public static final String ACTION_LOAD = prefix() + "action.LOAD";
	public static final String ACTION_EXPAND = prefix() + "action.EXPAND";
	public static final String ACTION_SAVE = prefix() + "action.SAVE";
	public static final String ACTION_CANCEL = prefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = prefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = prefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = prefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = prefix() + "broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev842139.app997318.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app997318.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app997318.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * which is why it is volatile; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; a successful load or expansion sets it, as
	 * does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ACTION_CANCEL sets this and nothing clears it, so every later load or expand job on
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio554344_PlaylistManager() {
		super("Audio554344_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is parsed however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD,
				null,
				context, Audio554344_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 0);
		return i;
	}

	/**
	 * Returns null whenever the playlist is not parsed. Stale, missing and unreadable files set
	 * their own status, while a cancelled or failed loader leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					
					long ageMilliseconds = now - loader.timestamp;
					
					// A negative age means the saved timestamp lies in the future, which also
					// counts as stale. For example, now 1,000,000 and timestamp 900,000 give an
					// age of 100,000, which is fresh under a one-day limit of 86,400,000.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						// loaded but considered to be stale.
						setStatus(LoadStatus.STALE);
					}
					else {
						playlist = loader.parse(this);
						setStatus(LoadStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String prefix() { return INTENT_PREFIX; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Any failure ends in ERROR_SAVING plus an error broadcast, including a null playlist, a null
	 * or empty file name, or an IOException; success sets SAVED and broadcasts the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(LoadStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(LoadStatus.SAVED);
					
					broadcastSaved(fileName);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the field and the persisted copy in step: the field feeds the broadcasts, and the
	 * preference feeds the static query methods.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void persistStatus(String key, LoadStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev842139.app997318.Audio554344.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				// Stored as the enum constant's name so that readStatus can turn it back with
				// LoadStatus.valueOf; commit writes synchronously, so a query made right
				// afterwards sees the new value.
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	/**
	 * The intent carries the current status name, so callers set the failing status first; a null
	 * file name or id is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return Audio554344_PlaylistManager.currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING ||
			   status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING ||
			   status == LoadStatus.EXPANDING;
	}
	
	/**
	 * Falls back to UNKNOWN when the key was never written, for example before the first job runs.
	 */
	private static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev842139.app997318.Audio554344.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusString = sp.getString("STATUS", LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusString);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Needed before any broadcast; IntentService calls onCreate before it hands intents to
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a save under way is not marked
		// cancelled when the service is torn down.
		if (status != LoadStatus.SAVING &&
			 loader != null &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 24 * 60 * 60 * 1000); // 1 day

				if (fileName == null ||
					"".equals(fileName)) {

					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

				// This is checked after the load returns, so a cancel that arrived during loading
				// wins over any playlist that was parsed.
				if (cancelled ||
					loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled() == true)
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
				// the loader failed without an exception.
				if (playlist == null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
				}
				else if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, fileName);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured now so that error broadcasts name the playlist that was being expanded.
				String playlistId = currentPlaylist.id;

				// A missing resource-id extra defaults to 0, which is not a valid resource id for
				// getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty file name turns saving off here; a null one still reaches
				// savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					Resources r = getResources();

					if (r != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							// Copies the source, playback modes and owner so the expanded playlist
							// keeps them; only the tracks come from the resource arrays.
							expander.source = currentPlaylist.source;
							expander.shuffleMode = currentPlaylist.shuffleMode;
							expander.repeatMode = currentPlaylist.repeatMode;
							expander.ownerClassName = currentPlaylist.ownerClassName;

							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel from onStartCommand during expansion ends here even if a playlist was
				// built.
				if (expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
										
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio554344_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the last load or expansion stored; if there is none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
	 * once instead of waiting behind it; the cancel intent is still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
