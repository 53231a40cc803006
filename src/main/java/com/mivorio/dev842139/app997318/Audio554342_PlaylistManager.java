package com.mivorio.dev842139.app997318;

import android.annotation.SuppressLint;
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Every
 * outcome is reported by a local broadcast. The current LoadStatus is also written to shared
 * preferences so the static isLoading/isSaving/isExpanding checks can read it.
 */
public class Audio554342_PlaylistManager extends IntentService
{
	// Used to set action when invoking this service
	final static String ACTION_PREFIX = "com.mivorio.dev842139.app997318.Audio554342.PlaylistManager.";
	
	// Used in broadcasts to specify when a playlist has been loaded and successfully parsed
	public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	// Used in broadcasts to specify when a playlist has not been loaded (e.g. because it was stale, missing or could not be read)
	public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Used in broadcasts to specify when a playlist has been saved
	public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Used in broadcasts to specify when a playlist has been expanded
	public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Used to set action to load a new playlist
	private final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	
	// Used to set action to cancel loading/expanding
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Used to set action to save the loaded playlist
	private final static String ACTION_SAVE_EXPANDED = ACTION_PREFIX + "action.SAVE";
	
	// Used to set action to expand a playlist with tracks from resource arrays
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// Max age of playlist in milliseconds
	final static String EXTRA_MAX_AGE = "com.mivorio.dev842139.app997318.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Filename
	final static String EXTRA_FILENAME = "com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME";
	
	// Playlist ID
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.PLAYLIST_ID";
	
	// Expand files resource
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.FILES_RES_ID";
	
	// Expand titles resource
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.TITLES_RES_ID";
	
	// Expand descriptions resource
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Expand track types resource
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app997318.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Save expanded playlist after expanding
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app997318.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Status for broadcasting
	final static String EXTRA_STATUS = "com.mivorio.dev842139.app997318.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset in this instance. Once a cancel arrives, later load and expand intents handled
	 * by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Also read by broadcastError, so setStatus must run before any error broadcast to report the
	 * right status.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	private static final String PREFERENCES_NAME = "com.mivorio.dev842139.app997318.Audio554342.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// The playlist that was most recently loaded or expanded.
	private static Playlist loadedPlaylist;
		
	public Audio554342_PlaylistManager() 
	{
		super("Audio554342_PlaylistManager");
	}
	
	/**
	 * Creates an intent for use when starting this service to load a playlist of any age.
	 * @param context The context launching the intent
	 * @param playlistName The name of the playlist to be loaded
	 * @return The intent to start this service with
	 */
	static Intent createLoadIntent(Context context, String playlistName)
	{
		// A max age of 0 accepts any age. Without this extra, onHandleIntent falls back to one
		// day.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio554342_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Loads the specified playlist, if possible.
	 * @param filename The name of the file (not a URL) for the main playlist
	 * @param maxAge The maximum age of the playlist before it is treated as stale.
	 * Pass 0 to accept a playlist of any age.
	 * @return The parsed playlist or null if it was stale or there was an error loading or parsing it
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try 
			{
				// Example: a playlist stamped 10:00, read at 10:30 with a one-hour max age, is 30
				// minutes old and FRESH. A timestamp later than now gives a negative age, which
				// counts as STALE unless maxAge <= 0.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
	            // A cancelled or failed load returns null without setting a status, so the status
	            // stays whatever the caller last set.
	            if(!loader.isCancelled() && !loader.isFailed())
	            {
	            	long playlistAge = now - loader.timestamp;
	        		if(maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge))
	        		{
	        			// Only a fresh playlist is parsed. AudioService is told about it before
	        			// the caller broadcasts PLAYLIST_LOADED.
	        			playlist = loader.parse(this);
		        		setStatus(LoadStatus.FRESH);
	        			AudioService.onPlaylistLoaded(playlist);
	        		}
	        		else
	        		{
	        			setStatus(LoadStatus.STALE);
	        		}
	            }
			} 
			catch (FileNotFoundException nfe) 
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * @return The prefix used for all intent actions related to this service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/* Sets the loaded playlist. This is available to other classes so they can access the
	 * most recently loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * On success, sets SAVED and broadcasts PLAYLIST_SAVED. A null or empty name, a null playlist
	 * or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistName)
	{
		LoadStatus ls = LoadStatus.ERROR_SAVING;
		if(playlist != null && playlistName != null && !"".equals(playlistName))
		{
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, playlistName);
					ls = LoadStatus.SAVED;
					setStatus(ls);
	    			broadcastPlaylistSaved(playlistName);
	    			return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(ls);
		broadcastError(playlistName, null);
	}
	
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		// Persisted on every change so other components can see the progress without binding to
		// this service.
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() is used on purpose: it writes synchronously, so the status is stored before the
	 * next step runs.
	 */
	@SuppressLint("CommitPrefEdits")
	private void saveStatus(String key, LoadStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading as well as saving, so callers treat an expansion as busy
		// either way.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	private static LoadStatus readStatus(ContextWrapper contextWrapper)
	{
		LoadStatus retValue = LoadStatus.UNKNOWN;
		// Returns UNKNOWN when no status has ever been stored.
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(PREF_STATUS))
		{
			retValue = LoadStatus.valueOf(sp.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}

		return retValue;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A loader that is saving is left to finish. A running or pending expander is cancelled in
		// every case.
		if(status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// Load playlist
			if(ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist p = loadPlaylist(filename, maxAge);
					
					// If this load is cancelled, skip passing the playlist back to the calling activity
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if(p != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Save the loaded playlist in a static variable accessible to all
							loadedPlaylist = p;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
				}
			}
			
			// Expand playlist
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(LoadStatus.EXPANDING);
				
				// Use currently loaded playlist (before it is updated with expanded version)
				Playlist p = loadedPlaylist;
				if(p != null)
				{
					String playlistId = p.id;
					
					// All four IDs must name string-array resources. The default of 0 makes
					// getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							&& !"".equals(filename);
					
					Playlist expanded = null;
					// A cancel received before expansion starts ends here, with no expander
					// created.
					if(cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if(p != null)
					{
						Resources r = getResources();
						// Stored in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						if(r != null && (expander = new Playlist.PlaylistExpander(p.id, p.name)) != null)
						{
							// Load string resources from passed in resource IDs
							String files[] = r.getStringArray(filesResId);
							String titles[] = r.getStringArray(titlesResId);
							String descriptions[] = r.getStringArray(descriptionsResId);
							String trackTypes[] = r.getStringArray(trackTypesResId);
							
							// Copy the playlist's locations to the expander
							expander.source = p.source;
							expander.shuffleMode = p.shuffleMode;
							expander.repeatMode = p.repeatMode;
							expander.ownerClassName = p.ownerClassName;
							
							// Expand the playlist
							expanded = expander.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
					
					// If this expansion is cancelled, skip passing the playlist back to the calling activity
					if(!(expander == null || !expander.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expanded != null)
					{
						setStatus(LoadStatus.EXPANDED);
						// AudioService gets the expanded playlist before loadedPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);
						
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Save the expanded playlist in a static variable and include it in a broadcast
						loadedPlaylist = expanded;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if(saveAfterExpanding)
						{
							// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
							// before SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// Save expanded playlist
			else if(ACTION_SAVE_EXPANDED.equals(action))
			{
				// savePlaylist sets SAVING again only when its arguments are usable. This line
				// makes the status SAVING in every case.
				setStatus(LoadStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancel is handled here on the main thread, not queued. onHandleIntent processes one
		// intent at a time, so a queued cancel would only run after the work it should stop.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			// Signal the loader to finish
			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// Stop the expander
			if(expander != null)
			{
				expander.cancel();
			}

			// Stop the service
			stopSelf();
		}
		
	    // The cancel intent is still queued by super. onHandleIntent ignores its action.
	    return super.onStartCommand(intent, flags, startId);
	}
}
