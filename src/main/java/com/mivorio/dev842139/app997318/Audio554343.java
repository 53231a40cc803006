/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService while showing download state from a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them, so the service fields are only used between those two
 * calls. The playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Audio554343_PlaylistManager. In that second case it arrives by broadcast, is handed to the
 * playback service and is redrawn in the RecyclerView. Shuffle and repeat modes are kept in shared
 * preferences, and those saved values win over the ones held by the playlist or the service.
 */
package com.mivorio.dev842139.app997318;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. All track actions therefore meet in onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio554343 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemSelectListener {
	private static boolean analyticsDisabled = true;
	private AudioService audioService;
	/**
	 * Receives the playback service once binding completes and reconciles the two playlists. If
	 * the service already holds a non-empty playlist equal to ours, the activity adopts the
	 * service's instance so both work on one object. If the service holds none, or an empty one,
	 * it is given ours. Any pending autoplay request is then carried out.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// audioService can still end up null here, so each step below tests it before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// The blinking time display stops whenever the activity is rebuilt, so it is restarted
			// here if the service is already paused on this playlist.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// Replacing our playlist with the service's copy keeps the current index and
					// player state the service has, instead of overwriting them with the
					// activity's fresh copy. The adapter is pointed at the same object so the rows
					// reflect it.
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(p);
						}
					}
				} else {
					// The service has nothing to play yet, so it takes the activity's playlist
					// with playback starting from the beginning and auto-resume off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A track index from the launching intent wins over the generic pending flag. Both
				// are cleared so the autoplay happens once. This block is skipped while the
				// playlist is still loading, and refreshList performs the same autoplay when the
				// playlist arrives.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons are refreshed even without a playlist, because getShuffleMode and
			// getRepeatMode fall back to preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * On connection to the cache service, a CacheSyncTask is started to reconcile cache records
	 * with this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio554343_cache.dat");
			// A new task is created on every connection. Its activity field must be set before
			// execute, because doInBackground reads it at once on a background thread.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio554343.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};
	private CacheSyncTask cacheTask;
	private boolean serviceBound;
	/**
	 * Text shown by the track-info dialog (id 2). It is filled by showTrackInfo, saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog survives recreation.
	 */
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	String infoTitle;
	/**
	 * The track whose info dialog 3 is currently fetching, or null when no fetch is pending.
	 * trackInfoTask is the running fetch task, which cancelling dialog 3 or destroying the
	 * activity cancels.
	 */
	AudioItem gettingTrackItem;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	/**
	 * -1 means not yet resolved. onCreate resolves it once through AppNameResolver, and the share
	 * fallbacks use it.
	 */
	int appNameResId = -1;
	/**
	 * Marked volatile so a write from another thread is seen by the UI thread. isNewHtml compares
	 * URLs with it, and a live stream whose URL equals it skips the network fetch and shows empty
	 * info.
	 */
	volatile String lastBadHtml;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Each tick flips the current-time view between visible and invisible, so the elapsed time
	 * blinks while playback is paused. resetBlink stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * True when the track resources need Audio554343_PlaylistManager to load or expand them. It
	 * decides whether onStop saves the playlist and whether onRestart reloads ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 be played once both the playlist and the service are ready. onCreate
	 * clears it, and refreshList or the connection callback consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a retained non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu then starts it when the menu is built.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists
	 * and is saved across recreation.
	 */
	private boolean refreshAction;
	boolean showingInfo;
	private View trackInfoView;
	private Playlist playlist;
	private AudioCacheManager cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The ringtone request (type 1 to 3, matching the context-menu groups) and its track index,
	 * kept across the permission dialog, the system settings screen and the permission callback.
	 * -1 in either field means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;
	private int tintColor = -0x20000001;
	private int secondaryTintColor = -0x20000001;
	/**
	 * True from bindService until onStop. This stops onStart from binding twice before
	 * onServiceConnected has set serviceBound, and still lets onStop unbind a connection that has
	 * not been reported yet.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * A track index from the "AutoPlayTrack" intent extra, or -1 for none. It is cleared after one
	 * use.
	 */
	private int autoPlayTrack = -1;
	private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

	/**
	 * Static entry points that let helper objects holding an activity reference update its
	 * track-info state. handleFetchResult forwards to showTrackInfo, which posts the dialog update
	 * to the UI thread.
	 */
	static void handleFetchResult(Audio554343 activity, AudioItem item, FetchResult result) {
		activity.showTrackInfo(item, result);
	}

	static void resetTrackInfoScroll(Audio554343 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void clearTrackInfoTask(Audio554343 activity) {
		activity.trackInfoTask = null;
	}

	static void clearPendingTrackItem(Audio554343 activity) {
		activity.gettingTrackItem = null;
	}

	/**
	 * Negative indices are dropped so playTrack never sets an invalid current index.
	 */
	@Override
	public void onItemClick(int track) {
		if (track < 0) {
			return;
		}
		playTrack(track);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the share text for an item. For example, title "Song", artist "A", no album and year
	 * "1999" gives "Song (A, 1999)". A web link then adds a space and its URL. With no title only
	 * the URL is used. An empty result is returned as-is, so callers can substitute the app name.
	 */
	private String describeItem(AudioItem i) {
		String msg = "";
		if (i != null) {
			StringBuilder sb = new StringBuilder();
			String title = i.title;
			if (title != null && title.length() > 0) {
				String artist = i.artist;
				String album = i.album;
				String year = i.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one of artist, album or year is
				// present. Inside them the fields present are joined by ", " in the order artist,
				// album, year.
				if (haveArtist || haveAlbum || haveYear) {
					sb.append(title).append(" (");
					if (haveArtist) {
						sb.append(artist);
						if (haveAlbum) {
							sb.append(", ").append(album);
						}
						if (haveYear) {
							sb.append(", ").append(year);
						}
					} else if (haveAlbum) {
						sb.append(album);
						if (haveYear) {
							sb.append(", ").append(year);
						}
					} else if (haveYear) {
						sb.append(year);
					}
					sb.append(")");
				} else {
					sb.append(title);
				}
				if (i.isWebLink()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(i.url);
				}
			} else {
				String url = i.url;
				if (url != null && url.length() > 0) {
					sb.append(i.url);
				}
			}
			msg = sb.toString();
		}
		// Only non-empty text is wrapped in the listening_to string. Callers test for length 0 to
		// pick their fallback.
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
	}

	/**
	 * The group id encodes the action and the item id carries the track index, and
	 * onContextItemSelected decodes both. The groups are: 1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 track info, 11 download and play, 12 download, 13 suspend download, 14 or 15 play,
	 * 16 pause, 17 stop, 18 clear progress, 19 remove from cache.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int track) {
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
			// isCurrent is true only when the service holds this playlist, which also means
			// audioService is non-null, and the track is its current index.
			boolean isCurrent = isPlayingPlaylist() && playlist.isCurrentIndex(track);
			// Because of short-circuiting, audioService is dereferenced only when isCurrent is
			// true. When not current, group 14 is used, and group 15 marks the current but idle
			// track. Both end in playTrack.
			if (!isCurrent || !audioService.isPlaying()) {
				menu.add(isCurrent ? 15 : 14, track, 0, R.string.audio_context_menu_play);
			}
			if (isCurrent && audioService.isPlaying()) {
				menu.add(16, track, 0, R.string.audio_context_menu_pause);
			}
			if (isCurrent && !audioService.isStopped()) {
				menu.add(17, track, 0, R.string.audio_context_menu_stop);
			}
			// Clearing progress is offered for the current track, or for any track while both
			// services are bound, because resetting a non-current track needs the cache service.
			if (isCurrent || (audioService != null && audioCacheService != null)) {
				menu.add(18, track, 0, R.string.audio_context_menu_clear_progress);
			}
			// Download entries appear only for downloadable items that are not live streams.
			// Suspend also needs a bound cache service, since group 13 only acts through it.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, track, 0, R.string.audio_context_menu_download);
				if (audioCacheService != null) {
					menu.add(13, track, 0, R.string.audio_context_menu_suspend_download);
				}
				menu.add(19, track, 0, R.string.audio_context_menu_remove_from_cache);
			}
		}
	}

	/**
	 * May be called from a fetch task's callback, so the fields are cleared at once and all dialog
	 * work is posted to the UI thread. There the progress dialog 3 is removed, the info fields are
	 * rebuilt, and dialog 2 is shown, with onPrepareDialog filling it in.
	 */
	private void showTrackInfo(final AudioItem item, final FetchResult result) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					infoTitle = item.title;
					if (result == null || result == FetchResult.empty()) {
						infoComment = "";
					} else {
						String nl = System.getProperty("line.separator");
						// A non-empty stream song title is appended after a blank line. For
						// example, item title "Radio" and song "Tune" give "Radio", a line break,
						// an empty line, then "Tune".
						if (result.getSongTitle().length() > 0) {
							infoTitle += nl + nl + result.getSongTitle();
						}
						// A non-zero status selects the online text. The remaining lines report
						// listeners, the peak, the maximum and the bitrate, one per line.
						infoComment = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ nl + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ nl + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ nl + getString(R.string.metadata_bitrate, result.bitrate);
					}
					infoArtist = "";
					infoAlbum = "";
					infoGenre = "";
					infoDescription = item.description;
					trackInfoScrollY = 0;
					showingInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary tint. Every other mode
	 * resets the drawable and uses the secondary tint, so "off" looks dimmer.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then updates the
	 * icon, stores the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		// The service copy is shuffled separately only when it does not hold the same tracks as
		// the activity's playlist, or when there is no activity playlist. When both hold the same
		// tracks, only one shuffle is applied.
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameTracks(playlist))) {
				p.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", the key loadShuffleMode reads. commit writes
				// synchronously, so a following getShuffleMode already sees the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the secondary tint. ONE_TRACK shows the repeat-one
	 * icon, and ALL_TRACKS the plain icon, both with the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// This last filter is the one that stays, so ALL_TRACKS ends up with the
					// primary tint in SRC_IN mode.
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated first so playback follows the new mode at once. The mode is then
	 * copied to the playlist, shown on the icon and stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers dismissal with back or a touch outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * First step for ringtone actions when the app may not yet change system settings. OK opens
	 * the system screen for this package with request code 50, and onActivityResult resumes from
	 * there. Any other outcome clears the pending request.
	 */
	private void requestSettingsPermission(final int ringtoneType, final int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request code 50 is the only one onActivityResult handles.
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev842139.app997318"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	// request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
	private void requestSoundPermission(final int ringtoneType, final int index) {
		// Stores the request, then either asks for storage permission or, if it is already
		// granted, sets the sound right away. The permission request code is the ringtone type,
		// and onRequestPermissionsResult maps it back.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		// When the user has refused before, a rationale dialog is shown first. Otherwise the
		// system permission prompt is shown directly.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRingtoneType equals ringtoneType here, because it
										// was assigned on entry.
										ActivityCompat.requestPermissions(Audio554343.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps the menu's type 1, 2 or 3 to the RingtoneManager constant. Any other value sets
			// nothing but still clears the pending fields.
			switch (ringtoneType) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced for each message. Null or
	 * empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Picks the tint for the player controls. A swatch of -1 means none was supplied, so the
	 * primary text colour of the toolbar theme is used. Any other value is taken directly. The
	 * secondary tint is derived from the toolbar theme and the chosen tint.
	 */
	private void applyTheme(int swatchColor) {
		// If there is no swatch and no toolbar theme, tintColor keeps its earlier value, which on
		// first use is the field's initial value.
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			tintColor = swatchColor;
		}
		// Starts equal to tintColor, so without a toolbar theme both tints match.
		secondaryTintColor = tintColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

	/**
	 * Runs the checks in order: external storage mounted, playlist present, valid index, not a
	 * live stream, and telephony present for ringtones. It then hands the work to
	 * SetRingtoneService. Each failure shows a long toast and returns.
	 */
	private void setRingtone(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// An invalid index yields a null item, which leads to the "could not get selected item"
		// message instead of an exception.
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are allowed without telephony, and only the
				// ringtone type is refused.
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The item, the playlist folder and the RingtoneManager type travel as extras. The
				// service reports back through the RINGTONE_SET or ERROR broadcasts that
				// SetRingtoneReceiver listens for.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev842139.app997318.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev842139.app997318.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev842139.app997318.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the track in the activity's playlist first, so the list shows the selection even
	 * without a service. Only when the adapter has the item and the service exists is the playlist
	 * handed over and a play command sent.
	 */
	private void playTrack(int requestedIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(requestedIndex);
		}
		// recyclerView is assigned in onCreate, and this method relies on that having happened.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(requestedIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// The intent is built from the service's own play action and class, so the command
			// reaches the same service instance that is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app997318.extra.TRACK_INDEX", requestedIndex);
			startService(intent);
			// Clearing the cached title view makes setTitleText look it up again on the next
			// update.
			titleView = null;
			// If no binding exists yet, the same intent is used to bind, and onServiceConnected
			// refreshes the seek bar later. Otherwise it is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by setRingtone are accepted. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even when the view is missing, because it is saved across recreation
	 * and compared with the no_track placeholder elsewhere.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. If the permission is now granted and a
	 * request is still pending, the flow continues to the storage permission step. Otherwise the
	 * request is dropped. Every result is still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestSoundPermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Prev and next go through the service when it is
	 * playing this playlist. Otherwise they only move the local current index and redraw the list,
	 * so the selection can change without playback.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Resumes at the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev842139.app997318.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isPlayingPlaylist being true guarantees audioService is non-null for the intent
			// below.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a click switches it back to
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Decodes the group id (action) and item id (track) set in onCreateItemContextMenu. An item id
	 * of -1 and unknown groups go to super. Every known group returns true even when its guards
	 * make it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}
		int type = item.getGroupId();

		Intent shareIntent = null;
		switch (type) {
			// Ringtone-type actions need the write-settings permission first and the storage
			// permission second. When settings can already be written, the first step is skipped.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(1, track);
					} else {
						requestSettingsPermission(1, track);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(2, track);
					} else {
						requestSettingsPermission(2, track);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(3, track);
					} else {
						requestSettingsPermission(3, track);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					// 0 means no error. A share intent and an error message are never both
					// produced.
					int errorMsg = 0;
					if (playlist != null) {
						AudioItem itm = playlist.getItem(track);
						if (itm != null) {
							String msg = describeItem(itm);
							// An item with neither title nor URL still produces share text by
							// naming the app.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						} else {
							errorMsg = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorMsg = R.string.error_no_playlist;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					} else if (errorMsg != 0) {
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem itm = playlist.getItem(track);
					if (itm != null) {
						// Dialog 3 is the progress dialog. Its onPrepareDialog case starts the
						// fetch for gettingTrackItem.
						gettingTrackItem = itm;
						showDialog(3);
					}
				}
				break;

			// Download and play: the cache service downloads the file, and the PendingIntent built
			// here starts playback afterwards. It carries the track index, playlist id, the
			// manager prefix, the title and a nested PendingIntent that reloads the playlist from
			// its JSON file.
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(track);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents with the same code and an equal intent would be treated
						// as one and share extras.
						int requestCode = IdGenerator.nextId();
						Playlist current = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.mivorio.dev842139.app997318.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev842139.app997318.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
						if (current != null) {
							playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYLIST_MANAGER_PREFIX",
								Audio554343_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev842139.app997318.extra.TITLE", title);
						}
						Intent loadIntent = Audio554343_PlaylistManager.createLoadIntent(this, "Audio554343_playlist.json");
						playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly. Otherwise the download is
							// sent as a DOWNLOAD command that starts the service.
							if (audioCacheService != null) {
								audioCacheService.downloadUrl(item2.url, false, true, pendingIntent);
							} else {
								Intent i = new Intent("com.mivorio.dev842139.app997318.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", item2.url);
								i.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(i);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download path as group 11, but without a play intent and with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(track);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item2.url);
						} else {
							Intent i = new Intent("com.mivorio.dev842139.app997318.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", item2.url);
							i.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			// Suspending needs the bound service. Without it the selection does nothing, which
			// matches the menu offering this entry only while the service is bound.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem item2 = playlist.getItem(track);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.url);
						}
					}
				}
				break;
			// Groups 14 and 15 differ only in how the menu labelled them, and both restart the
			// chosen track.
			case 14:
			case 15: {
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause (16) and stop (17) act only when the track is the current one in the playlist
			// the service holds. Start position and auto-resume are reset before the command so a
			// later play starts fresh.
			case 16: {
				boolean isCurrentItem = false;
				if (audioService != null && playlist != null) {
					isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
				}
				if (isCurrentItem) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				boolean isCurrentItem = false;
				if (audioService != null && playlist != null) {
					isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
				}
				if (isCurrentItem) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Clearing progress on the current track also seeks playback to 0. For other tracks
			// only the cache service's stored progress is reset, which needs the bound service.
			// The list is redrawn only if something changed.
			case 18: {
				boolean needUpdate = false;
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
					if (isCurrentItem) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUrl(track), 0);
						}
						needUpdate = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUrl(track), 0);
							needUpdate = true;
						}
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removes the cached file through the bound service or, if it is not bound, through a
			// DELETE command that starts it.
			case 19: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(track);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item2.url);
						} else {
							Intent i = new Intent("com.mivorio.dev842139.app997318.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", item2.url);
							startService(i);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio554343_activity_title);
	}

	/**
	 * Builds the controls, restores saved state, reads the autoplay extra and then gets a playlist
	 * in one of three ways. It asks the manager to load it, builds it directly from resource
	 * arrays, or waits for a load already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio554343_activity_title);

		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			playerControls.setInflatedId(View.NO_ID);
			View controls = playerControls.inflate();
			if (controls == null) {
				playerControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton iv = (ImageButton) findViewById(R.id.prev);
		if (iv != null) {
			iv.setOnClickListener(this);
		}
		iv = (ImageButton) findViewById(R.id.next);
		if (iv != null) {
			iv.setOnClickListener(this);
		}
		iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setOnClickListener(this);
		}
		iv = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. Many methods later use recyclerView without a
		// null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needUpdate = false;
		if (appNameResId == -1) {
			appNameResId = AppNameResolver.getAppNameResId(this);
		}

		// Restores the dialog text, fetch state and menu flags written by onSaveInstanceState,
		// under the same keys.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// When a dialog was showing or a fetch was pending, the manager is asked below with a
			// max age of 0 instead of one day.
			needUpdate = showingInfo || gettingTrackItem != null;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoGenre = savedInstanceState.getString("TrackInfoGenre");
			infoComment = savedInstanceState.getString("TrackInfoComment");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null) {
			// -1 when the extra is absent, which leaves autoplay off.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Only when the manager is idle does this activity start a load. The result comes back as
		// a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to the receiver registered in
		// onStart.
		if (!Audio554343_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554343_track_types, R.array.Audio554343_track_files);
			if (playlistExpandable) {
				refreshAction = true;
				// 0 when a track-info dialog was in use, otherwise DateUtils.DAY_IN_MILLIS, which
				// is 86,400,000 ms.
				long maxAge = 0;
				if (!showingInfo && !needUpdate) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				i = new Intent("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.action.LOAD", null, this, Audio554343_PlaylistManager.class);
				i.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", "Audio554343_playlist.json");
				i.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(i);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// the saved modes, so the list can be filled right away.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Audio554343/playlist_5";
				// loadFromResources returns the expander that the following lines configure, so
				// the result is reassigned.
				pe = pe.loadFromResources(this, R.array.Audio554343_track_files, R.array.Audio554343_track_titles, R.array.Audio554343_track_descriptions, R.array.Audio554343_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.id = getClass().getName();
				playlist = pe.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are recomputed. After recreation they already came from
			// the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio554343_track_types, R.array.Audio554343_track_files);
				refreshAction = playlistExpandable;
			}
			// An expansion already running shows the refresh spinner. If the menu is not built
			// yet, this only sets progressWhenReady.
			if (Audio554343_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds(false);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Tints with toolbar-theme colours until onToolbarSwatchReady supplies real swatch
		// colours.
		applyTheme(-1);
	}

	/**
	 * Dialog 2 is the info dialog. Its inflated view is kept in trackInfoView so onPrepareDialog
	 * can fill it each time it is shown. Dialog 3 is the indeterminate progress dialog shown while
	 * info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: { // show track info
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				return adb.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							       @Override
							       public void onClick(DialogInterface dialog, int which) {
								       showingInfo = false;
							       }
						       }
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							       @Override
							       public void onCancel(DialogInterface dialog) {
								       showingInfo = false;
							       }
						       }
						)
						.create();
			}

			case 3: { // get track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so
				// onPrepareDialog builds a fresh one the next time.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackItem = null;
									removeDialog(3);
								}
							}
						}
				);
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share becomes an always-visible action when enabled. Refresh is kept only for expandable
	 * playlists, and a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is captured so showRefreshItem and hideRefreshItem can expand or collapse
		// its action view later.
		if (refreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The inflated menu is passed to MivorioActivity's variant of onCreateOptionsMenu, which
		// takes the inflater and a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds(false);
	}

	/**
	 * Cancels any running fetch and drops the service reference. Unbinding happened earlier, in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items count as handled only with a playlist. Shuffle items are not marked handled, so
	 * super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Share text comes from what the service reports as now playing when it is prepared.
			// Otherwise it comes from the playlist's current item, and otherwise from the app
			// name.
			case R.id.share:
				String msg = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isWebLink()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += item2.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// describeItem returns an empty string for a null item, which leads to the
					// app-name fallback below.
					msg = describeItem(playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				handled = true;
				break;
			// The scroll position is saved first, because the expanded playlist is loaded through
			// refreshList, which restores it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position so refreshList can scroll back after recreation or a reload.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Case 2 fills the info dialog from the stored fields, hiding each section's heading, divider
	 * and text when the value is empty. Case 3 starts the fetch for gettingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingInfo && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
					}
					// The same show-or-hide pattern repeats for artist, album, genre, stream
					// details and description, so the layout never shows an empty heading.
					View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = (View) trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = (View) trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = (View) trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					// The genre reuses the year section, with its heading relabelled as genre.
					if (infoGenre != null && infoGenre.length() > 0) {
						if (yearHeading != null) {
							((TextView) yearHeading).setText(R.string.track_info_genre);
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoGenre);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoComment != null && infoComment.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoComment);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = (View) trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting delays the scroll until the new text has been laid out,
								// so the saved scroll position can be reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Live streams are fetched over the network unless the URL equals lastBadHtml. Assets
			// are read from the APK, and any other URL goes to UrlInfoTask. Every path eventually
			// reaches showTrackInfo or a posted closure that removes the progress dialog.
			case 3:
				if (gettingTrackItem != null) {
					final AudioItem item = gettingTrackItem;
					// Reassigning gettingTrackItem keeps the item saved in case the activity is
					// recreated mid-fetch.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.url)) {
							gettingTrackItem = item;
							Audio554343Closure16 listener = new Audio554343Closure16(this, item);
							Fetcher fetcher = new Fetcher(listener);
							trackInfoTask = fetcher;
							fetcher.execute(item.url);
						} else {
							showTrackInfo(item, FetchResult.empty());
						}
					} else {
						final AudioItem item2 = gettingTrackItem;
						gettingTrackItem = item2;
						Audio554343Closure17 listener = new Audio554343Closure17(this, item2);
						// Asset paths are relative to the playlist folder. A missing asset throws
						// IOException, and that failure is reported through a posted closure.
						if (item2.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String path = item2.url;
								String folder = playlist != null ? playlist.folder : null;
								// With folder "music" and path "a.mp3" the asset name becomes
								// "music/a.mp3". A null or empty folder leaves the path unchanged.
								String filename = folder != null && !"".equals(folder) ? folder + "/" + path : path;
								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetInfoTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								// State is cleared before posting so a later recreation does not
								// restart the failed fetch.
								if (uiHandler != null) {
									uiHandler.post(new Audio554343Closure18(this, item2));
								}
							}
						} else {
							UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
							trackInfoTask = urlInfoTask;
							urlInfoTask.execute(item2.url);
						}
					}
				} else if (uiHandler != null) {
					// The dialog was shown without a pending item, as can happen after recreation,
					// so a closure is posted to deal with it.
					uiHandler.post(new Audio554343Closure19(this));
				}
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes. Repeat defaults
	 * to the "off" entry for any mode other than ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = sm.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeat) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
				}
				item = sm.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from requestSoundPermission. A grant sets the
	 * sound for the saved track index, and a denial only clears the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, granted or not, including codes
		// handled by super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.loadAds(false);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is in progress. onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key onCreate reads back. The scroll offset is taken from the live view only
	 * while the info dialog is showing. Otherwise the last stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingInfo);
		// When trackInfoView is missing, the scroll value is not written, and onCreate's default
		// of 0 applies.
		if (showingInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoGenre", infoGenre);
		outState.putString("TrackInfoComment", infoComment);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers. Each is guarded so repeated starts do not
	 * bind or register twice. The seek bar is then updated from whatever state is already known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the playback service if needed. The START intent
		// with player type 0 is the one the service receives on bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev842139.app997318.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection starts CacheSyncTask when it completes.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are registered with LocalBroadcastManager, so they only get broadcasts
		// sent inside this app process through the same manager.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev842139.app997318.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev842139.app997318.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev842139.app997318.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev842139.app997318.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev842139.app997318.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev842139.app997318.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev842139.app997318.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Until onServiceConnected runs, audioService may be null, which shows the idle state.
		updateSeekBar();
	}

	/**
	 * Undoes onStart: it saves an expandable playlist, cancels the cache task, unbinds both
	 * services and unregisters the receivers. It also drops cached views so they are looked up
	 * again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving, to avoid starting a second save.
		if (playlistExpandable) {
			if (!Audio554343_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind still in progress, and clearing both flags lets onStart
		// bind again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// With seekBar null, the scheduled progressTask stops rescheduling itself.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A swatch other than -1 recolours the control bar. The controls are always re-tinted with the
	 * body text colour, and applyTheme treats -1 as "use the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Shows the current playlist in the RecyclerView, restores the scroll position, restarts the
	 * cache sync and performs any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and reused later by swapping its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio554343));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The stored list index is restored on each refresh, including refreshes triggered by
		// playlist broadcasts.
		restoreListPosition();
		if (audioCacheService != null) { // a playlist loaded after the cache service connected
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio554343.this;
			cacheTask.execute();
		}
		if (playlist != null && audioService != null) {
			boolean playNow = false;
			// Autoplay happens only when the service is stopped, or paused on a different
			// playlist. For example, a service paused on this same playlist gives false || (true
			// && false), which is false, so the paused track is not replaced.
			if (autoPlayTrack >= 0) {
				playNow = playlist.isSameAs(audioService.getPlaylist());
				playNow = audioService.isStopped() || (audioService.isPaused() && !playNow);
				if (playNow) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				// Without any autoplay request, autoPlayPending stays false and nothing more is
				// done.
				return;
			} else {
				playNow = playlist.isSameAs(audioService.getPlaylist());
				playNow = audioService.isStopped() || (audioService.isPaused() && !playNow);
				if (playNow) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager to build the full playlist from the resource arrays and save it afterwards.
	 * It is seeded with an empty playlist carrying the name, id and saved modes. The spinner runs
	 * until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554343_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Audio554343/playlist_5";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = getClass().getName();
		// The seed playlist is passed through a static setter, not through the intent.
		Audio554343_PlaylistManager.setCurrentPlaylist(pe.build());
		i.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554343_track_files);
		i.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554343_track_titles);
		i.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554343_track_descriptions);
		i.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554343_track_types);
		i.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", "Audio554343_playlist.json");
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
		// savePlaylist.
		i.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshItem();
	}

	/**
	 * A named preferences file for shuffle and repeat modes. It is separate from getPreferences,
	 * the activity-private file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev842139.app997318.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadShuffleMode returns a value, SEQUENTIAL by default, whenever preferences are available.
	 * The playlist and service fallbacks therefore apply only if getPrefs returns null.
	 * getRepeatMode follows the same rule with OFF.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String txt = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// RepeatMode constant. setRepeatMode only ever stores name().
			mode = Playlist.RepeatMode.valueOf(txt);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String txt = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(txt);
		}
		return mode;
	}

	/**
	 * Scrolls to the stored first-visible index, or to 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			int listIndex = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Expands the refresh action view if the menu exists. Otherwise it records the request so
	 * onCreateOptionsMenu can start it.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Saves the first fully visible row together with the playlist's player state and current
	 * track. When no row is fully visible, row 0 is stored.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is -1 and would not be a valid scroll target for restoreListPosition.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor editor = p.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Redraws the player bar in one of three cases. If the service is not playing this playlist,
	 * everything is reset to idle. If it is playing this playlist but not prepared, the bar is
	 * enabled at 0. If it is prepared, duration, position and title are shown and progressTask is
	 * scheduled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when it is unknown or shows the placeholder, so a
					// message set earlier by broadcast stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0:00 with the bar at 0.
					// Duration uses the same rule.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// The progress loop only starts while playing, and it re-posts itself each
					// second until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the service holds this playlist.
				// Otherwise the time label alone follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The idle state also stops the blink and redraws the rows, so no row keeps
				// showing a playing marker.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play or pause is visible. Pause is shown only when playing and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A true result also guarantees audioService is non-null, which many callers rely on before
	 * using it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Collapses the spinner if the menu exists and cancels any deferred request.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE command is
	 * started, because the intent only names the file.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.action.SAVE", null, this, Audio554343_PlaylistManager.class);
		i.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", "Audio554343_playlist.json");
		Audio554343_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// If the service's playlist already matches ours, no index adjustment is made. If it is
		// not the same as the new one, the method returns without handing it over. Otherwise the
		// service's current item is located in the new playlist, first by item and then by URL.
		// The service's state is copied over before setPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.resetComparisonCache();
				// The comparison cache is reset first so matches and isSameAs do not reuse results
				// computed for the previous playlist.
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's own index is trusted only when it still points at the item the
					// service reports as current.
					if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so the rows show the real
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file exists on
	 * disk at the path the service gives for it.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private void resetBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 (M) the WRITE_SETTINGS permission is granted at install time, so no runtime
	 * check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts. A read-only mount does not.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist. Each playback
	 * state updates the bar, and the rows are redrawn after every state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This check also ensures audioService is non-null for the handlers below.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev842139.app997318.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.STATE");
					intent.getIntExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							resetBlink();
							// After a stop the title is blanked unless it already shows the
							// no-track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							resetBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							resetBlink();
							break;
						// Pausing starts the blink, and each other state stops it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev842139.app997318.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev842139.app997318.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.mivorio.dev842139.app997318.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String msg = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.NOW_PLAYING_TEXT");
					if (msg != null && msg.length() != 0) {
						if (audioService != null) {
							AudioService.PlaybackState playbackState = audioService.getState();
							// Text that arrives after playback stopped is dropped, so the blank
							// title set on Stopped stays. Empty text becomes the placeholder.
							if (playbackState == AudioService.PlaybackState.Stopped &&
									statusText != null && !statusText.equals(getString(R.string.no_track))) {
								msg = "";
							}
						}
					} else {
						msg = getString(R.string.no_track);
					}
					setTitleText(msg);
				} else if ("com.mivorio.dev842139.app997318.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev842139.app997318.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTitleText(msg);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app997318.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev842139.app997318.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED install the new playlist with the saved modes,
	 * sync it with the service and redraw. NOT_LOADED starts an expansion, and an expansion error
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service gets the new playlist if it
				// holds none or the old one.
				boolean playOnPlaylistReady = false;
				if (audioService != null) {
					Playlist l = audioService.getPlaylist();
					if (l == null || l.isSameAs(playlist)) {
						playOnPlaylistReady = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The result is read from the manager's static slot, not from the intent.
				Playlist p = Audio554343_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again, because the manager did not save it. An
					// expanded one was already saved by the manager.
					savePlaylist();
					if (playOnPlaylistReady) {
						// playOnPlaylistReady is true only when audioService was non-null, so this
						// dereference is covered.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing saved playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playOnPlaylistReady = false;
				if (audioService != null) {
					Playlist l = audioService.getPlaylist();
					if (l == null || l.isSameAs(playlist)) {
						playOnPlaylistReady = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio554343_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Same handover as for LOADED, without the save, and the spinner is hidden
					// afterwards.
					if (playOnPlaylistReady) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev842139.app997318.Audio554343.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a LoadStatus name. Only ERROR_EXPANDING has a handler.
				String codeStr = intent.getStringExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.STATUS");
				if (codeStr != null) {
					LoadStatus loadStatus = LoadStatus.valueOf(codeStr);
					switch (loadStatus) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
					}
				}
			}
		}
	}

	/**
	 * Polls the service position once a second while playing. The loop ends when playback stops,
	 * the service is gone or onStop has cleared seekBar.
	 */
	private Runnable progressTask = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Rescheduling only while playing makes a paused track stop the loop until
					// updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
					return;
				}
			}

		}
	};

	/**
	 * Runs off the UI thread to reconcile each playlist item's cache record with the files on disk
	 * and, when a service exists, with live playback. It returns whether any record changed so
	 * onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio554343 activity;

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// doInBackground always returns a Boolean, so the unboxing here does not meet null.
			if (!this.isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args) {
			// Nothing changes, and false is returned, when no playlist or cache service is
			// available.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheFiles = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				// With a playback service, the loop also starts queued downloads and updates
				// playing, streaming and paused states. Without one, the loop below only
				// reconciles the downloaded flag.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, a placeholder item is used as the
					// current item for the matches test below.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String name = item.url;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.isInCache(name)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(name);
								// A downloaded flag is cleared when caching is off or the file is
								// missing.
								if (ci.downloaded) {
									if (!(cacheFiles && activity.cachedFileExists(ci.fileName))) {
										activity.audioCacheService.setItemDownloaded(name, false);
										changed = true;
									}
								} else {
									// A record in state DOWNLOADED without the flag is marked
									// downloaded if its file exists, or reset to NONE if it does
									// not.
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheFiles && activity.cachedFileExists(ci.fileName)) {
											activity.audioCacheService.setItemDownloaded(name, true);
										} else {
											activity.audioCacheService.updateStatus(name, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState status = ci.state;
								// Queued items are downloaded only when auto-download is allowed,
								// and only if they are downloadable and not live streams.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.updateStatus(name, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's record is set from the service's live state:
							// STREAMING or PLAYING while playing, and PAUSED while paused.
							if (isCurrentPlaylist) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.updateStatus(name, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.updateStatus(name, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.updateStatus(name, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a playback service only the downloaded flags are reconciled, using
					// the same rules as above.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String name = item.url;
							if (activity.audioCacheService.isInCache(name)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(name);
								if (ci.downloaded) {
									if (!(cacheFiles && activity.cachedFileExists(ci.fileName))) {
										activity.audioCacheService.setItemDownloaded(name, false);
										changed = true;
									}
								} else {
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheFiles && activity.cachedFileExists(ci.fileName)) {
											activity.audioCacheService.setItemDownloaded(name, true);
										} else {
											activity.audioCacheService.updateStatus(name, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}
	}
}
