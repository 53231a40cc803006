/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one request at a time.
 * Results go out as local broadcasts, and progress is recorded as a LoadStatus name in private
 * SharedPreferences so that other components can query it through the static readers. A loaded or
 * expanded playlist is kept in a static field, and expand and save both work on that field, so a
 * load or setSharedPlaylist must come first. Cancel requests are caught on the main thread in
 * onStartCommand, which flags the instance, marks the active loader or expander and stops the
 * service.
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

public class Audio554352_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file whose only written key is STATUS_KEY, holding a LoadStatus name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app997318.Audio554352.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String LOAD_ACTION = "com.mivorio.dev842139.app997318.Audio554352.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev842139.app997318.Audio554352.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev842139.app997318.Audio554352.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev842139.app997318.Audio554352.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys are shared by request intents and outgoing broadcasts; for example,
	 * FILENAME_EXTRA appears in both.
	 */
	static final String FILENAME_EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev842139.app997318.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance within the process; written by the load and
	 * expand broadcasts and by setSharedPlaylist, read by expand and save.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;	
	/**
	 * In-memory copy of the last status, used for STATUS_EXTRA in broadcasts; setStatus also
	 * persists it.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Every broadcast action is this prefix plus "broadcast." and a name, such as
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app997318.Audio554352.PlaylistManager.";
	}	
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio554352_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, which requires a value
		// above 0, so loads created here never end as STALE.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return intent;
	}	
	
	/**
	 * Reads the persisted status, so it reflects whatever status was last written by any instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a LoadStatus name.
	 */
	private static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus s = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusStr = prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name());
				s = LoadStatus.valueOf(statusStr);
			}
		}
		
		return s;
	}	
	
	public Audio554352_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio554352_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the save loader, so it is not marked cancelled;
		// otherwise a pending or running loader is.
		if (this.status != LoadStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so it can reach a load or
		// expand already running on the worker thread; the cancel intent is still queued, and
		// onHandleIntent ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			// Nothing resets this flag for the rest of this instance.
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// If the extra is missing, the max age defaults to one day.
				final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation can come from the service flag, the loader or the expander, and
					// any one of them turns the result into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// The playlist is null when it was stale, not found, failed or hit an I/O
						// error; the status set by loadPlaylist travels in STATUS_EXTRA.
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setSharedPlaylist does not change
				// what this request expands.
				final Playlist playlist = sharedPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// Callers must supply all four array ids, because getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
						saveAfterExpanding = true;
					}
					
					Playlist expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId,
							trackTypesResId);
					
					// A cancelled expander takes precedence over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(expanded);
						
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(sharedPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final LoadStatus s = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expansion may end in a save.
		return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING;
	}	
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist p = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();	
				loader.load(this, filename);
				
				// Only build the playlist if loading wasn't cancelled or failed.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, start 10,000 and timestamp 4,000 give an age of 6,000; with a
					// max age of 5,000 the result is STALE, and so is any negative age.
					final long age = start - loader.timestamp;
					
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(LoadStatus.STALE);
					} else {
						// Parsing happens only for fresh data, and AudioService is told before the
						// loaded broadcast goes out.
						p = loader.parse(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		// Stays null when cancelled, when the playlist is null or when resources are unavailable.
		Playlist expanded = null;
		
		if (cancelled) {
			setStatus(LoadStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		} else if (playlist != null) {
			Resources resources = getResources();
			
			if (resources != null) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				
				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// The playlist's settings are copied so the rebuilt playlist keeps its source,
					// modes and owner.
					expander.source = playlist.source;
					expander.shuffleMode = playlist.shuffleMode;
					expander.repeatMode = playlist.repeatMode;
					expander.ownerClassName = playlist.ownerClassName;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		return expanded;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Only success returns early; a null playlist, a missing filename or an IOException all
		// fall through to the ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// Replaces the loader field, so a cancel during the save targets this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
	
			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		final Intent newPlaylistIntent = new Intent();
		newPlaylistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared field is set before the broadcast, so receivers that call getSharedPlaylist
		// see the new playlist.
		sharedPlaylist = playlist;
		newPlaylistIntent.putExtra(FILENAME_EXTRA, filename);
		newPlaylistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(newPlaylistIntent);
	}	
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent newPlaylistIntent = new Intent();
		newPlaylistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = playlist;
		newPlaylistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(newPlaylistIntent);
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent newPlaylistIntent = new Intent();
		newPlaylistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason, such as NOT_FOUND or STALE.
		newPlaylistIntent.putExtra(Audio554352_PlaylistManager.STATUS_EXTRA, status.name());		
		newPlaylistIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(newPlaylistIntent);
	}
	
	/**
	 * Every status change goes both to the field and to preferences, so the static readers and the
	 * broadcasts agree.
	 */
	private void setStatus(final LoadStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent newPlaylistIntent = new Intent();
		newPlaylistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newPlaylistIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(newPlaylistIntent);
	}	
	
	private void saveStatus(final String key, final LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which keeps the status persisted before the next
				// broadcast; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
		
	}	

	/**
	 * STATUS_EXTRA is always included, while filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent newPlaylistIntent = new Intent();
		newPlaylistIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newPlaylistIntent.putExtra(Audio554352_PlaylistManager.STATUS_EXTRA, status.name());
		
		if (filename != null) {
			newPlaylistIntent.putExtra(FILENAME_EXTRA, filename);
		}	
		
		if (playlistId != null) {
			newPlaylistIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		
		broadcastManager.sendBroadcast(newPlaylistIntent);
	}
}
