/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts within the app. Each step records a LoadStatus
 * both in a volatile field and in private SharedPreferences under "STATUS", so the static
 * isLoading, isSaving and isExpanding checks can read it from any ContextWrapper without a service
 * instance. A successful load or expand replaces the static currentPlaylist, and SAVE and EXPAND
 * then read it. A CANCEL intent is acted on in onStartCommand, which marks the active loader and
 * expander cancelled while a queued request may still be running.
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

public class Audio554351_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and by callers through the static getter and setter; EXPAND and SAVE
	 * work on whatever playlist is here when they run.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared, so every later LOAD or
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile LoadStatus status;
	private LocalBroadcastManager broadcastManager;

	public Audio554351_PlaylistManager()
	{
		super("Audio554351_PlaylistManager");
		this.status = LoadStatus.UNKNOWN;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		LoadStatus status = getStatus(contextWrapper);
		return (status == LoadStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		LoadStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
		// with a save.
		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		LoadStatus status = getStatus(contextWrapper);
		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Create an Intent to load a playlist with the given filename and no
	 * maximum age.
	 * @param context
	 * @param filename
	 * @return The Intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A MAX_AGE of 0 turns off the age check in loadPlaylist; leaving the extra out would give
		// the one-day default read in onHandleIntent instead.
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", 
				null, context, Audio554351_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when the request started.
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed loader skips both branches, which leaves the status as the
				// caller set it and returns null.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Stale if too old and either expired date or date before now
					long ageMilliSecs = currentTimeMilliSecs - loader.timestamp;
					// A max age of 0 or less never counts as too old. Example: a max of 86,400,000
					// ms and a timestamp 172,800,000 ms ago give an age above the max, so the
					// result is STALE; a timestamp in the future gives a negative age and is STALE
					// too.
					boolean tooOld = maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs);
	
					// If data is not too old, it's fresh
					if (!tooOld)
					{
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
			catch (FileNotFoundException e)
			{
				// A missing file is reported apart from other IO errors, so receivers can tell
				// NOT_FOUND from ERROR_LOADING through the STATUS extra.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
        
		return playlist;
	}
	
	/**
	 * Send current status, filename, and playlist ID in a broadcast. 
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Status is whatever setStatus last stored, so callers set the error status before calling
		// this.
		intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
 		// LocalBroadcastManager delivers only to receivers registered within this app process.
 		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, LoadStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev842139.app997318.Audio554351.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit blocks until the write is done, so the new status is stored before
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		// Every status change is persisted, so the static checks still reflect it after this
		// service is destroyed.
		saveStatusPref("STATUS", status);
	}

	private static LoadStatus getStatus(ContextWrapper contextWrapper)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(
						"com.mivorio.dev842139.app997318.Audio554351.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusText = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a LoadStatus
				// name.
				status = LoadStatus.valueOf(statusText);
			}
		}
		return status;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename ends as ERROR_SAVING with an error
		// broadcast, and the loader is not touched.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(LoadStatus.SAVING);
		// Replaces the loader field, so a later CANCEL or onDestroy acts on this save loader
		// rather than an earlier load loader.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is not marked cancelled; the expander is cancelled whenever it
		// is pending or running.
		if (status != LoadStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			Playlist playlist = null;

			// LOADING is stored before the extras are read, so isLoading reports true for the
			// whole request.
			setStatus(LoadStatus.LOADING);

			String filename = intent.getStringExtra(
					"com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME");

			// Without the extra, the age limit is one day (86,400,000 ms); createLoadIntent passes
			// 0 to turn the limit off.
			long maxAgeMilliSecs = intent.getLongExtra(
					"com.mivorio.dev842139.app997318.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else
			{
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
			}

			// If cancelled or cancelling, do nothing and return
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled()))
			{
				// The expander field keeps the one from an earlier EXPAND in this instance, so its
				// cancelled state also makes a load end as CANCELLED_LOADING.
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				Intent responseIntent = new Intent();
				responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Set only on success; a load that fails leaves the previous currentPlaylist in
				// place.
				currentPlaylist = playlist;

				responseIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", filename);
				responseIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.PLAYLIST_ID", 
						playlist.id);

				broadcastManager.sendBroadcast(responseIntent);
			}
			else if (playlist == null)
			{
				Intent responseIntent = new Intent();
				responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// STATUS tells receivers why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING when the loader failed without an exception.
				responseIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.STATUS", this.status.name());
				responseIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(responseIntent);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			// EXPAND works on currentPlaylist, so a successful LOAD or setCurrentPlaylist must
			// come first; with no playlist, the result is ERROR_EXPANDING.
			setStatus(LoadStatus.EXPANDING);
			
			// Get Playlist to expand
			Playlist sourcePlaylist = currentPlaylist;
			
			if (sourcePlaylist == null)
			{
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = sourcePlaylist.id;
			Playlist playlist;
			
			if (cancelled)
			{
				playlist = null;
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		
					if (expander != null) 
					{
						// Each resource id extra defaults to 0 when it is absent; the four string
						// arrays go to expand together.
						int fileResId = intent.getIntExtra(
								"com.mivorio.dev842139.app997318.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra(
								"com.mivorio.dev842139.app997318.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descResId = intent.getIntExtra(
								"com.mivorio.dev842139.app997318.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra(
								"com.mivorio.dev842139.app997318.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						
						String files[] = resources.getStringArray(fileResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);
		
						// Source, shuffle and repeat modes and owner class are copied from the
						// source playlist onto the expanded one.
						expander.source = sourcePlaylist.source;
						expander.shuffleMode = sourcePlaylist.shuffleMode;
						expander.repeatMode = sourcePlaylist.repeatMode;
						expander.ownerClassName = sourcePlaylist.ownerClassName;
						
						playlist = 
								expander.expand(files, titles, descriptions, trackTypes).build();
					}
					else
					{
						playlist = null;
					}
				}
				else
				{
					playlist = null;
				}
			}
	
			// If cancelled or cancelling, do nothing and return
			if (expander != null && expander.isCancelled())
			{
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
	
			if (playlist != null)
			{
				// EXPANDED is stored before AudioService is notified and the broadcast is sent;
				// the optional save below then moves the status on to SAVING and then SAVED or
				// ERROR_SAVING.
				setStatus(LoadStatus.EXPANDED);

				// Update playlist in AudioService, broadcast playlist, and save playlist.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
				{
					Intent responseIntent = new Intent();
					responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					responseIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.PLAYLIST_ID", 
							playlist.id);
					broadcastManager.sendBroadcast(responseIntent);
				}

				boolean saveAfterExpanding = intent.getBooleanExtra(
						"com.mivorio.dev842139.app997318.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				String filename = intent.getStringExtra(
						"com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME");
				// A missing FILENAME passes this check; savePlaylist then records ERROR_SAVING and
				// broadcasts an error.
				if (saveAfterExpanding && !"".equals(filename))
				{
					savePlaylist(playlist, filename);
				}
			}
			else if (playlist == null)
			{
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			Playlist playlist = currentPlaylist;

			// SAVE writes the static currentPlaylist; if none is set, savePlaylist ends as
			// ERROR_SAVING.
			setStatus(LoadStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Do nothing now. Real cancellation action is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
		
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Runs on the main thread as the intent arrives, before it reaches the worker
				// queue, so a request being handled sees the change through the volatile fields.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running expander
				// again.
				stopSelf();
			}
		}
		
		// The superclass still queues every intent, CANCEL included; in onHandleIntent a CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
