/*
 * Drives an audio player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in a seek bar, time
 * labels, play/pause buttons and shuffle/repeat indicators. The playlist is built straight from
 * resource arrays, or, when it is expandable, loaded or expanded by Audio554348_PlaylistManager,
 * which answers through local broadcasts handled by PlaylistManagerReceiver; AudioServiceReceiver
 * carries playback events the same way. Services are bound and receivers registered in onStart and
 * released in onStop, so the fields holding them are null outside that window. Track info dialogs,
 * the ringtone permission steps and a background CacheSyncTask that reconciles cache entries with
 * the playlist all share state through fields on the activity.
 */
package com.mivorio.dev842139.app997318;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev842139.app997318.Playlist.RepeatMode;
import com.mivorio.dev842139.app997318.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons and to playlist rows; refreshPlaylistView passes this
 * instance three times to the PlaylistAdapter constructor so row clicks and row context menus come
 * back here.
 */
public class Audio554348 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemSelectListener {
  /**
   * Last text put in the track title view, kept even while the view is null and saved across
   * restarts; several paths compare it with the no_track string to tell whether a real title is
   * showing.
   */
  private String statusText;

  /**
   * Set in the cache connection callback and cleared in onStop and on disconnect; onStart binds
   * the cache service only while it is false.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;

  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; almost every method
   * null-checks it because it stays null until the first bind completes.
   */
  private AudioService audioService;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Latest reconciliation task; started on cache connection and on every playlist refresh while
   * the cache service is bound, and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  private View trackInfoView;
  /**
   * Contents of the track info dialog (id 2), filled by showTrackInfo and written to the saved
   * state so the dialog can be rebuilt after a restart; trackInfoScrollY is the scroll offset
   * restored into its scroll view.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched and the task fetching it; both are set in onPrepareDialog
   * for dialog 3 and cleared when the result arrives, when the progress dialog is cancelled, or in
   * onDestroy.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask pendingTask;
  /**
   * URL for which the live stream fetch is skipped: differsFromLastBadHtml returns false for it
   * and onPrepareDialog then shows an empty result. Declared volatile, so each read sees the
   * newest write from any thread.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays mark the playlist as expandable; it decides whether the list
   * goes through the playlist manager and whether onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both playlist and service are ready; onCreate clears it and each
   * auto-play branch resets it after use.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  /**
   * Action item that shows refresh progress; null until onCreateOptionsMenu finds it, and null
   * again when the menu drops the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * replays it, and it is saved across restarts.
   */
  private boolean refreshPending;
  /**
   * Whether the refresh item stays in the options menu; true for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while dialog 2 shows track info; the dialog's OK and cancel handlers reset it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;

  private static boolean defaultFlag = true;
  /**
   * One checker shared by every instance, consulted by isParentReachable.
   */
  private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

  private Playlist playlist;
  private AudioCacheManager cacheHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate resolves the app name resource used by the share fallbacks.
   */
  int sourceNameResId = -1;
  /**
   * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track index carried across the
   * permission dialogs, the settings screen and the permission callback; -1 in both means nothing
   * is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Single Toast reused by showToast, so a new message replaces the text of the previous one
   * instead of queuing another toast.
   */
  private Toast toast = null;
  /**
   * Icon tints; the defaults hold until applyToolbarColors replaces them, and the secondary tint
   * marks the shuffle and repeat indicators when they are off.
   */
  private int primaryIconColor = 0xDFFFFFFF, secondaryIconColor = 0xDFFFFFFF, toolbarColor;
  /**
   * serviceBinding marks a bind request in flight, serviceBound a completed one; the enabled flags
   * decide which entries the row context menu offers.
   */
  private boolean serviceBound = false, serviceBinding = false, ringtoneEnabled=true, notificationSoundEnabled=true, alarmSoundEnabled=true, shareEnabled=true, shareMenuEnabled=true;
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * autoPlayTrack is the index from the AutoPlayTrack extra, -1 for none; it is played once the
   * service connects or the playlist arrives, then set back to -1.
   */
  private int displayRotation = -1, autoPlayTrack = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef; the cast assumes it was bound with this
      // connection's ServiceBinder.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Controls are refreshed first so they reflect the service state before the playlist
      // reconciliation below.
      updatePlaybackUi();

      // When the service holds our list in the paused state, the elapsed time label starts
      // blinking to show the pause.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null)
          progressBlinker.start();
      }

      if (playlist != null && audioService != null) {
        Playlist currentlyLoadedPlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, gets ours without resuming from a saved
        // position.
        if (currentlyLoadedPlaylist == null || currentlyLoadedPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSameAs(currentlyLoadedPlaylist)) {
          playlist = currentlyLoadedPlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(currentlyLoadedPlaylist);
        }

        // A track requested by the launching intent wins over the plain auto-play of track 0; both
        // requests are one-shot and cleared after use.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // The indicators read the persisted modes first, so they show correctly even if the service
      // has no playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Bound with the cache connection's ServiceBinder; the service instance is read through
      // serviceRef.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      // The two cache file names are passed to the service before the first sync. The sync task
      // reads the playlist and both services through its activity field, so that field has to be
      // set before execute.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Audio554348_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio554348.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // The cache service disconnected, so the helper reference is dropped too.
      cacheHelper = null;
    }
  };

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // -1 means no swatch color, and the controls bar keeps its background; the icon tints are
    // still applied below.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(textColor);
  }

  // Tints the player controls; -1 takes the color from the toolbar theme
  private void applyToolbarColors(int iconColor) {
    // With no color given and no toolbar theme, primaryIconColor keeps its previous value.
    if (iconColor == -1) {
      final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        primaryIconColor = iconColor;
      }
    }
    else {
      primaryIconColor = iconColor;
    }
    // The secondary tint starts as the primary one and is replaced by the theme's secondary text
    // color when a toolbar theme exists; getSecondaryTextColor receives the primary color as well.
    secondaryIconColor = primaryIconColor;
    final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
    }

    // SRC_IN paints every opaque icon pixel in the tint, so the icon shapes stay and only their
    // color changes.
    final ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    final ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    final TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(primaryIconColor);
    final TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(primaryIconColor);
    final ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    final ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    final TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(primaryIconColor);
  }

  /**
   * Each tick shows the elapsed time label if it was hidden and hides it if it was shown, so two
   * ticks make one blink; resetBlink stops it and forces the label visible again.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility( (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays; a position of -1 sets the label to 0:00. It
   * stops rescheduling itself once isPlaying is false, and updatePlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int pos = audioService.getCurrentPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormat.format(pos));
        }
        else {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Static entry points that take the activity explicitly, so code holding only an activity
   * reference can deliver a fetch result or reset the dialog state fields.
   */
  static void handleFetchResult(Audio554348 activity, AudioItem audioItem, FetchResult fetchResult) {
    activity.showTrackInfo(audioItem, fetchResult);
  }

  static void resetTrackInfoScroll(Audio554348 activity) {
    activity.trackInfoScrollY = 0;
  }

  static void clearTrackInfoTask(Audio554348 activity) {
    activity.pendingTask = null;
  }

  static void clearPendingTrackItem(Audio554348 activity) {
    activity.pendingTrackItem = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio554348_activity_title);

    // The stub is given the controls layout and inflated; NO_ID leaves the inflated root with the
    // id from its own layout.
    final ViewStub contentCasetteContainer = (ViewStub) findViewById(R.id.music_controls);
    if (contentCasetteContainer != null) {
      contentCasetteContainer.setLayoutResource(com.mivorio.dev842139.app997318.R.layout.music_controls);
      contentCasetteContainer.setInflatedId(View.NO_ID);

      final View contentCasette = contentCasetteContainer.inflate();
      if (contentCasette == null) {
        contentCasetteContainer.setVisibility(View.GONE);
      }
    }

    // Each control button is routed to onClick; a button missing from the layout is simply left
    // unwired.
    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
       ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
       if (prevButton != null) {
         prevButton.setOnClickListener(this);
       }
       ImageButton nextButton = (ImageButton) findViewById(R.id.next);
       if (nextButton != null) {
         nextButton.setOnClickListener(this);
       }
       ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
       if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
       }
       ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
       if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
       }

    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // Adapter changes do not resize the RecyclerView itself, which lets it skip relaying out its
    // own bounds on updates.
    playlistView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // Resolved only while still at its -1 default.
    if (sourceNameResId == -1)
      sourceNameResId = AppNameResolver.getAppNameResId(this);

    boolean autoShowTrackInfo = false;
    // Restores what onSaveInstanceState wrote; the keys must match those used there exactly,
    // including LastBad7Html.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // An info fetch was pending when state was saved; below, this forces a fresh playlist load
      // (maxAge 0), as an open info dialog does.
      if (pendingTrackItem != null)
        autoShowTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The last title is shown again at once instead of waiting for the service.
      if (statusText != null)
        setTrackTitleText(statusText);

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent i = getIntent();
    if (i != null) {
      // -1 when the intent carries no track to auto-play.
      autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
      i.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // A load is started only while the manager is not loading already, for example after a
    // rotation; otherwise its broadcast delivers the list.
    if (!Audio554348_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev842139.app997318.R.array.Audio554348_track_types,
          com.mivorio.dev842139.app997318.R.array.Audio554348_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist file up to one day old (86,400,000 ms) is accepted; 0, used while track
        // info is showing or pending, demands a fresh load.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || autoShowTrackInfo)
          maxAge = 0;
          // The LOAD request runs in the playlist manager service; its outcome comes back through
          // the broadcasts PlaylistManagerReceiver listens for.
          final Intent tcIntent = new Intent("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.action.LOAD", null, Audio554348.this, Audio554348_PlaylistManager.class);
          tcIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", "Audio554348_playlist.json");
          tcIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
          startService(tcIntent);
      } else {
        // A non-expandable list is built synchronously from the track resource arrays and shown at
        // once.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio554348/playlist_2";
        final Playlist.PlaylistExpander pe = expander.loadFromResources(this, com.mivorio.dev842139.app997318.R.array.Audio554348_track_files, com.mivorio.dev842139.app997318.R.array.Audio554348_track_titles, com.mivorio.dev842139.app997318.R.array.Audio554348_track_descriptions, com.mivorio.dev842139.app997318.R.array.Audio554348_track_types);
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from the saved preferences, with the fallbacks of getShuffleMode and
        // getRepeatMode.
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        playlist = pe.build();

        refreshPlaylistView();
      }
    } else {
      // Without saved state the expandable flag is recomputed; with it, the restored value stands.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev842139.app997318.R.array.Audio554348_track_types,
            com.mivorio.dev842139.app997318.R.array.Audio554348_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion already in progress shows its progress in the refresh action, or later once
      // the menu exists.
      if (Audio554348_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.loadAds(false);

    final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display d = wm.getDefaultDisplay();
    // The rotation is recorded once, at creation.
    if (d != null)
      displayRotation = d.getRotation();

    // -1 takes the icon colors from the toolbar theme until a palette swatch replaces them.
    applyToolbarColors(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(com.mivorio.dev842139.app997318.R.layout.audio_main);
  }

  /**
   * The text is stored even when the view cannot be found, so a title set before layout is still
   * saved and restored.
   */
  private void setTrackTitleText(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * The view is looked up lazily and cached; unlike trackTitleView, this cache is not cleared in
   * onStop.
   */
  private void setCurrentTimeText(String title) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(title);
  }

  private void setTotalTimeText(String title) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(title);
  }

  /**
   * Only MEDIA_MOUNTED counts; a read-only mount returns false.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Asks the playlist manager to expand the resource-defined playlist and save it to the playlist
   * file. A skeleton playlist with the current modes is placed in the manager's static slot before
   * the service starts, since the intent carries only resource ids; the refresh action shows
   * progress until hideRefreshAction runs for PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void openPlaylistManager() {
    final Intent tcIntent = new Intent("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554348_PlaylistManager.class);
    final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.id = "Audio554348/playlist_2";
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();
    pe.ownerClassName = getClass().getName();
    Audio554348_PlaylistManager.setLoadedPlaylist(pe.build());

    final int filesId = com.mivorio.dev842139.app997318.R.array.Audio554348_track_files;
    final int titlesId = com.mivorio.dev842139.app997318.R.array.Audio554348_track_titles;
    final int descriptionsId = com.mivorio.dev842139.app997318.R.array.Audio554348_track_descriptions;
    final int trackTypesId = com.mivorio.dev842139.app997318.R.array.Audio554348_track_types;

   tcIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILES_RES_ID", filesId);
   tcIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.TITLES_RES_ID", titlesId);
   tcIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
   tcIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
    tcIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", "Audio554348_playlist.json");
    tcIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(tcIntent);
    showRefreshAction();
  }

  /**
   * If the menu is not built yet, the request is parked in refreshPending and replayed by
   * onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    }
    else {
      refreshPending = true;
    }
  }

  /**
   * The pending request is dropped whether or not the menu item exists yet.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * Binds the current playlist to the list, creating the adapter on first use, restores the saved
   * scroll position, restarts cache reconciliation while the cache service is bound, then serves
   * any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (playlistView == null)
      return;
    if (playlistView.getAdapter() == null)
      playlistView.setAdapter(
        new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev842139.app997318.R.layout.audio_list_row_audio554348));
    else {
      PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreListPosition();
    if (audioCacheService != null) { // a playlist loaded after the cache service connected
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio554348.this;
      cacheSyncTask.execute();
    }

    if (playlist != null && audioService != null) {
      // Auto-play starts only when the service is stopped, or paused on a list not equivalent to
      // ours, so a track already playing or paused from this list is not restarted; the requested
      // index is consumed either way. Example: service paused on our list with autoPlayTrack 2
      // leaves playback alone and resets autoPlayTrack to -1.
      if (autoPlayTrack >= 0) {
        Playlist currentlyLoadedPlaylist = audioService.getPlaylist();
        boolean playOnPlaylistReady = playlist.isSameAs(currentlyLoadedPlaylist);

        if (audioService.isStopped() ||
            (audioService.isPaused() && !playOnPlaylistReady)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        Playlist currentlyLoadedPlaylist = audioService.getPlaylist();
        boolean playOnPlaylistReady = playlist.isSameAs(currentlyLoadedPlaylist);

        if (audioService.isStopped() ||
            (audioService.isPaused() && !playOnPlaylistReady)) {
          playTrackAt(0);
        }
      } else {
        // Neither auto-play request is pending, so the flag reset below is skipped.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * The preference value comes first; loadRepeatMode returns null only when getPrefs gives null,
   * and only then do the playlist, the service and finally OFF decide.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = RepeatMode.OFF;
    }
    return repeatMode;
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode playMode = loadShuffleMode();
    if (playMode == null) {
      if (playlist != null)
        playMode = playlist.shuffleMode;
      else if (audioService != null)
        playMode = audioService.getShuffleMode();
      else
        playMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playMode;
  }

  /**
   * The stored string is the enum name written by setRepeatMode; Enum.valueOf throws
   * IllegalArgumentException for a name that no constant has.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    return repeatMode;
  }

  private ShuffleMode loadShuffleMode() {
    ShuffleMode playMode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
      playMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    return playMode;
  }
  
  /**
   * Both modes live in this named file, separate from the per-activity getPreferences file that
   * saveListPosition uses.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev842139.app997318.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns "audio_event".
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.mivorio.dev842139.app997318.R.string.Audio554348_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Binds both services and registers the three local receivers; each step is skipped when its
   * flag or receiver field shows it is done already, and onStop undoes all of them.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBinding marks a bind in flight so a second onStart before onServiceConnected does not
    // bind again.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Intent intent = new Intent("com.mivorio.dev842139.app997318.audio.action.START", null, Audio554348.this, AudioService.class);
      intent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null) {
      // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
      // arrive.
      IntentFilter iFilter = new IntentFilter("com.mivorio.dev842139.app997318.broadcast.STATE_CHANGED");
      iFilter.addAction("com.mivorio.dev842139.app997318.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.mivorio.dev842139.app997318.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.mivorio.dev842139.app997318.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.mivorio.dev842139.app997318.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.mivorio.dev842139.app997318.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.mivorio.dev842139.app997318.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
    }
    // Controls are refreshed even before the service connects; with no service they show the idle
    // state.
    updatePlaybackUi();
  }

  /**
   * Looks the seek bar up again each time because onStop drops the reference. With no service, or
   * a service playing another list, the controls go idle and the rows are redrawn; otherwise
   * range, position, times and title come from the service and progress updates are scheduled
   * while it plays.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
      return;
    if (audioService == null || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText( getString(R.string.no_track) );
      resetBlink();

      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (audioService.isPrepared()) {
      seekBar.setMax(audioService.getDuration());

      // A title already showing, such as an error message, is kept; the service's text is used
      // only when no title or the no_track placeholder is showing.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
        setTrackTitleText( audioService.getNowPlayingText() );

      final int pos = audioService.getCurrentPosition();
      // -1 means the service has no position yet.
      if (pos != -1) {
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormat.format(pos));
      }
      else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }

      final int total = audioService.getDuration();
      if (total != -1)
        setTotalTimeText(TimeFormat.format(total));
      else
        setTotalTimeText("0:00");

      if (audioService.isPlaying()) {
        // First progress tick one second from now; progressUpdater reschedules itself from there.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else {
      // Not prepared yet, so there is no duration for the maximum; only the position is reset.
      seekBar.setProgress(0);
    }

    // Only user drags seek, and only while the service plays our list; the label follows the thumb
    // either way. A new listener replaces the old one on each refresh.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && (audioService != null)) {
          if (isPlayingCurrentPlaylist())
            audioService.seekTo(progress);
          setCurrentTimeText(TimeFormat.format(progress));
        }
      }
      public void onStopTrackingTouch(SeekBar bar) {
      }
      public void onStartTrackingTouch(SeekBar bar) {
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Exactly one of play and pause is visible when both exist; pause needs isPlaying and the
   * service holding our list, so a service playing another list leaves play showing here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
	final boolean showingPause = (isPlaying && isPlayingCurrentPlaylist());
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showingPause)
        playButton.setVisibility(View.GONE);
       else
         playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showingPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Marks the track current in our list; then, if the adapter has an item at that index and the
   * service is bound, hands the service this playlist and starts the play action for the index.
   * Without a service nothing is sent, but the index change stays.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    final AudioItem trackItem = ((adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null);

    if (trackItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, Audio554348.this, audioService.getClass());
      intent.putExtra("com.mivorio.dev842139.app997318.extra.TRACK_INDEX", trackIndex);

      startService(intent);
      
      // Dropping the cached title view makes the next setTrackTitleText look it up again.
      trackTitleView = null;
      // When not bound, the same intent is used to bind and onServiceConnected refreshes the
      // controls; when bound, they are refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev842139.app997318.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev842139.app997318.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reacts to playback events from the service, but only while the service holds our playlist, so
   * events for another list leave these controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev842139.app997318.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.STATE");
        intent.getIntExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);

        // The STATE extra carries the name of a PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(state)) {
        // Preparing already shows the pause button, zeroes the progress and takes the title from
        // the service.
        case Preparing: {
          if (audioService != null)
            setTrackTitleText( audioService.getNowPlayingText() );
          updatePlayPauseButtons(true);
          resetBlink();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        }
        // Stopped zeroes the progress and blanks the title unless the no_track placeholder is
        // showing.
        case Stopped: {
          if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          resetBlink();
          if (statusText != null && !statusText.equals(getString(R.string.no_track)) )
            setTrackTitleText( "" );
          break;
        }
        // Paused keeps the position and starts the elapsed time blinking.
        case Paused: {
          updatePlayPauseButtons(false);
          if (progressBlinker != null)
            progressBlinker.start();
          break;
        }
        // Playing goes through updatePlaybackUi, which also restarts the once-a-second progress
        // updates.
        case Playing: {
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          resetBlink();
          break;
        }
        default:
          break;
        }

        // Rows are rebound after every state change.
        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev842139.app997318.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int position = intent.getIntExtra("com.mivorio.dev842139.app997318.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      }
      else if ("com.mivorio.dev842139.app997318.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows the no_track placeholder; a stopped service with a real title
        // showing blanks it; any other text is shown as is.
        final String text = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          setTrackTitleText( getString(R.string.no_track) );
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          setTrackTitleText("");
        } else {
          setTrackTitleText(text);
        }
      }
      else if ("com.mivorio.dev842139.app997318.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev842139.app997318.broadcast.ERROR".equals(action)) {
        // A playback error message takes the title's place.
        final String error = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.ERROR_MESSAGE");
        if (error != null)
          setTrackTitleText(error);
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
   * manager's loaded playlist, NOT_LOADED starts an expansion instead, and an ERROR with
   * ERROR_EXPANDING ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so it compares the service's list with the old
        // playlist; a service with no list at all also qualifies.
        boolean playOnPlaylistReady = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // The modes are read before the replacement as well, since the getters can fall back to
        // the current playlist; the new list's own modes are then overwritten with them.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        final Playlist newPlaylist = Audio554348_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the freshly loaded list back to the playlist file through the manager.
          savePlaylistToFile();

          // A service that had no list, or an equivalent one, takes the new instance and starts at
          // position 0.
          if (playOnPlaylistReady) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null)
              progressBlinker.start();
          }
        }
      }
      else if ("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was loaded, so the list is expanded from the resources and saved.
        openPlaylistManager();
      }
      else if ("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playOnPlaylistReady = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio554348_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playOnPlaylistReady) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Ends the refresh progress even when no playlist was delivered.
        hideRefreshAction();
      }
      else if ("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusStr = intent.getStringExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // LoadStatus.valueOf needs the extra to be a constant name; only ERROR_EXPANDING changes
          // the UI.
          final LoadStatus status = LoadStatus.valueOf(statusStr);
          switch (status) {
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }

    }
  }

  // Hands a freshly loaded playlist to the service, keeping the service's current track
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Does nothing without a bound service. A service list that is not equivalent to the new one
    // (isSameAs false) stays in place and the method returns; a matching one only passes on its
    // player state.
    if (audioService != null && newPlaylist != null) {
      final Playlist currentlyLoadedPlaylist = audioService.getPlaylist();
      if (currentlyLoadedPlaylist != null) {
        Playlist.resetComparisonCache();
        // Both callers assign the new list to the playlist field first, so playlist and
        // newPlaylist are the same list here.
        if (!currentlyLoadedPlaylist.matches(playlist)) {
          if (!currentlyLoadedPlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // Preserve position of track within playlist
          int curTrackIndex = currentlyLoadedPlaylist.getCurrentIndex();
          if (curTrackIndex == -1 ||
              !AudioItem.same(currentlyLoadedPlaylist.getItem(curTrackIndex), audioService.getCurrentItem())) {
            final AudioItem curTrack = audioService.getCurrentItem();
            if (curTrack != null) {
              curTrackIndex = newPlaylist.indexOf(curTrack);
              if (curTrackIndex == -1)
                curTrackIndex = newPlaylist.indexOfUrl(curTrack.url);
            } else {
              curTrackIndex = -1;
            }
          }
          // An index outside the new list leaves its current index untouched.
          if (newPlaylist.isValidIndex(curTrackIndex))
            newPlaylist.setCurrentIndex(curTrackIndex);
        }
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no list, so the new list is installed in that case too.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    // Ads are reloaded on return only for expandable playlists.
    super.onRestart();
    if (playlistExpandable)
      AdManager.loadAds(false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stored only while a fetch is pending; on restore its presence makes onCreate demand a fresh
    // playlist load.
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog; when it is not showing no offset is written,
    // and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null) {
        trackInfoScrollY = trackInfoScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  public void onStop() {
    super.onStop();

    // Skipped while the manager reports a save in progress.
    if (playlistExpandable && !Audio554348_PlaylistManager.isSaving(this)) {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null) {
      // cancel(true) makes isCancelled() true, which ends the sync loop early and keeps
      // onPostExecute from redrawing rows.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds when bound or while a bind is still in flight, and resets both flags so onStart
    // binds again.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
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

    // View references are dropped so updatePlaybackUi and setTrackTitleText look them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * The manager reads the list to save from its static slot, so the slot is set before the SAVE
   * request starts.
   */
  private void savePlaylistToFile() {
    final Intent tcIntent = new Intent("com.mivorio.dev842139.app997318.Audio554348.PlaylistManager.action.SAVE", null, this, Audio554348_PlaylistManager.class);
    tcIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", "Audio554348_playlist.json");
    Audio554348_PlaylistManager.setLoadedPlaylist(playlist);
    startService(tcIntent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev842139.app997318.R.menu.audio_list_options_menu, menu);
    // When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise it
    // is removed.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(com.mivorio.dev842139.app997318.R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.mivorio.dev842139.app997318.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(com.mivorio.dev842139.app997318.R.id.share);
    }

    // The refresh item is kept only when needed, and a progress request made earlier is replayed
    // now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(com.mivorio.dev842139.app997318.R.id.refresh);
      if (refreshPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(com.mivorio.dev842139.app997318.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each time the menu opens, the submenu entries matching the persisted modes are checked; any
    // shuffle mode other than SEQUENTIAL checks the on entry, and an unknown repeat mode checks
    // off.
    final MenuItem shuffleModeItem = menu.findItem(com.mivorio.dev842139.app997318.R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      final SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeSubMenu != null) {
        final ShuffleMode sm = getShuffleMode();
        final MenuItem selectedOptionItem =
            shuffleModeSubMenu.findItem( (sm == ShuffleMode.SEQUENTIAL ? com.mivorio.dev842139.app997318.R.id.shuffle_mode_off : com.mivorio.dev842139.app997318.R.id.shuffle_mode_on) );
        if (selectedOptionItem != null)
          selectedOptionItem.setChecked(true);
      }
    }

    final MenuItem repeatModeItem = menu.findItem(com.mivorio.dev842139.app997318.R.id.repeat_mode);
    if (repeatModeItem != null) {
      final SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        final RepeatMode rm = getRepeatMode();
        final int resId;
        switch (rm) {
        case ONE_TRACK:
          resId = com.mivorio.dev842139.app997318.R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          resId = com.mivorio.dev842139.app997318.R.id.repeat_mode_all;
          break;
        case OFF:
        default:
          resId = com.mivorio.dev842139.app997318.R.id.repeat_mode_off;
          break;
        }
        final MenuItem selectedOptionItem = repeatModeSubMenu.findItem(resId);
        if (selectedOptionItem != null)
          selectedOptionItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean isHandled = false;
    final int itemId = item.getItemId();
    switch (itemId) {
      case com.mivorio.dev842139.app997318.R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        isHandled = true;
        break;
      }
      case com.mivorio.dev842139.app997318.R.id.share: {
        // Prefers the service's now-playing text plus, for web links, the URL; without a prepared
        // service it uses the playlist's current item; if both give nothing it shares a generic
        // line naming the app.
        String nowPlayingText = "";
        if (audioService != null && audioService.isPrepared()) {
          final String trackText = audioService.getNowPlayingText();
          if (trackText != null && trackText.length() > 0 &&
              (!trackText.equals(getString(R.string.no_track)))) {
            nowPlayingText = getString(R.string.listening_to, trackText);
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isWebLink()) {
            if (nowPlayingText.length() > 0)
              nowPlayingText += " ";
            nowPlayingText += currentItem.url;
          }
          
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildItemLabel( playlist.getCurrentItem() );
        }
        if (nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, sourceNameResId) );

        // A plain-text ACTION_SEND is started directly, without a chooser.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        isHandled = true;
        break;
      }
      case com.mivorio.dev842139.app997318.R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case com.mivorio.dev842139.app997318.R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case com.mivorio.dev842139.app997318.R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          isHandled = true;
        }
        break;
      }
      case com.mivorio.dev842139.app997318.R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          isHandled = true;
        }
        break;
      }
      case com.mivorio.dev842139.app997318.R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          isHandled = true;
        }
        break;
      }
      case com.mivorio.dev842139.app997318.R.id.refresh: {
        // The scroll position is saved so refreshPlaylistView can restore it when the expanded
        // list arrives.
        saveListPosition();
        openPlaylistManager();
        analyticsEventName();
        getActivityTitleForAnalytics();
        isHandled = true;
        break;
      }
      case com.mivorio.dev842139.app997318.R.id.goto_current_track: {
        Toast.makeText(this, com.mivorio.dev842139.app997318.R.string.no_current_track, Toast.LENGTH_LONG).show();
        isHandled = true;
        break;
      }
    }
    if (isHandled)
      return true;
    return super.onOptionsItemSelected(item);
  }

  /**
   * Applies the mode to the service and the local list, updates the indicator and persists the
   * name with commit, which writes synchronously; a null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message == null || message.length() <= 0)
      return;
    else
      showToast(message);
  }

  /**
   * The local list is reshuffled on every switch to SHUFFLE; the service's list takes the mode and
   * is reshuffled under the condition below.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    final Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // Only generate a new shuffle list if not currently playing this list
        if (playlist != null ?
              !audioServicePlaylist.hasSameTracks(playlist) : true)
          audioServicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message == null || message.length() <= 0)
      return;
    else
      showToast(message);
  }

  /**
   * Shuffle on takes the primary tint; off and any other mode take the secondary tint and the
   * standard shuffle icon.
   */
  private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
    final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator == null)
      return;
    final int color;
    switch (shuffleMode) {
    case SHUFFLE:
      color = primaryIconColor;
      break;
    case SEQUENTIAL:
      color = secondaryIconColor;
      shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      return;
    default: {
      shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
      shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    }
    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * One-track repeat uses its own icon in the primary tint, all-tracks the plain icon in the
   * primary tint, and off the plain icon in the secondary tint.
   */
  private void updateRepeatIndicator(final RepeatMode repeatMode) {
    final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null)
      return;
    switch (repeatMode) {
    case ONE_TRACK: {
      repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
      repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    case ALL_TRACKS:
      repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
      int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
      repeatIndicator.setColorFilter(color);
      repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      return;
    case OFF:
    default: {
      repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
      repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    }
  }

  /**
   * Null or empty text is ignored; otherwise the shared Toast gets the new text and is shown
   * again.
   */
  private void showToast(String text) {
    if (text == null || text.length() <= 0)
      return;
    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * Acts only once the time view has been found, since the blinker toggles that view.
   */
  private void resetBlink() {
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v) {
    if (v == null)
      return;
    switch (v.getId()) {
    case R.id.play: {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        final Intent intent =
            new Intent(audioService.getPlayAction(), null, Audio554348.this, audioService.getClass());
        // Starts at the playlist's current index, or 0 without a playlist.
        intent.putExtra("com.mivorio.dev842139.app997318.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
        startService(intent);
        
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
      break;
    }
    case R.id.pause: {
      if (audioService != null) {
        final Intent intent =
            new Intent(audioService.getPauseAction(), null, Audio554348.this, audioService.getClass());
        startService(intent);
      }
      break;
    }
    case R.id.stop: {
      if (audioService != null) {
        final Intent intent =
            new Intent(audioService.getStopAction(), null, Audio554348.this, audioService.getClass());
        startService(intent);
      }
      break;
    }
    case R.id.prev: {
      // Prev and next go to the service only while it plays our list; otherwise they move the
      // local current index and redraw the rows, so the choice takes effect at the next play.
      if (isPlayingCurrentPlaylist()) {
        final Intent intent =
            new Intent(audioService.getPrevAction(), null, Audio554348.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, com.mivorio.dev842139.app997318.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    }
    case R.id.next: {
      if (isPlayingCurrentPlaylist()) {
        final Intent intent =
            new Intent(audioService.getNextAction(), null, Audio554348.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, com.mivorio.dev842139.app997318.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    }
    case R.id.indicator_shuffle: {
      final ShuffleMode shuffleMode = getShuffleMode();
      // The shuffle indicator toggles between the two modes with a toast for each.
      if (shuffleMode == ShuffleMode.SEQUENTIAL)
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      break;
    }
    case R.id.indicator_repeat: {
      // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
      // each step.
      final RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
      break;
    }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info and dialog 3 is the spinner shown while info is fetched; both are
    // managed dialogs that onPrepareDialog fills or starts on each show.
    switch (id) {
    case 2: {
      // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
      // fields and scroll view.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);

      builder.setView(trackInfoView);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      });
      return builder.create();
    }
    case 3: {
      final ProgressDialog pd = new ProgressDialog(this);
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      // Cancelling the spinner stops the fetch, clears the pending item and removes the dialog, so
      // the next showDialog(3) creates it anew.
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialog) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return pd;
    }
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case 2: {
      // Nothing is filled unless showTrackInfo has set the fields and the view exists.
      if (showingTrackInfo == false || trackInfoView == null)
        return;
      final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
      // An empty title falls back to the no-title string; each other section, with its heading and
      // line, is hidden when its value is null or empty.
      if (titleTextView != null)
        titleTextView.setText(
            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(R.string.track_has_no_title));

      final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      final View artistLine = trackInfoView.findViewById(R.id.artist_line);
      final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        if (artistLine != null) artistLine.setVisibility(View.GONE);
        if (artistText != null) artistText.setVisibility(View.GONE);
      }

      final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      final View albumLine = trackInfoView.findViewById(R.id.album_line);
      final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
        if (albumTextView != null) {
          albumTextView.setText(trackInfoAlbum);
          albumTextView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
        if (albumLine != null) albumLine.setVisibility(View.GONE);
        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
      }

      final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      final View yearLine = trackInfoView.findViewById(R.id.year_line);
      final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
        if (yearLine != null) yearLine.setVisibility(View.GONE);
        if (yearText != null) yearText.setVisibility(View.GONE);
      }

      final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastTextView != null) {
          shoutcastTextView.setText(trackInfoShoutcast);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
      }

      final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after the new text is laid out; ScrollView.scrollTo
          // clamps to the content height, so an earlier call could lose the offset.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
      }

      return;
    }
    case 3: {
      // Showing the spinner starts the fetch for pendingTrackItem; each path ends in showTrackInfo
      // or a runnable posted to uiHandler.
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        // Live streams are queried with Fetcher unless their URL equals lastBadHtml, in which case
        // an empty result is shown straight away.
        if (audioItem.type.isLiveStream()) {
          if (differsFromLastBadHtml(audioItem.url)) {
            pendingTrackItem = audioItem;
            final Audio554348Closure16 fetcherListener = new Audio554348Closure16(this, audioItem);
            final Fetcher fetcher = new Fetcher(fetcherListener);
            pendingTask = fetcher;
            fetcher.execute(new String[]{ audioItem.url });
          }
          else {
            showTrackInfo(audioItem, FetchResult.empty());
          }
        }
        else {
          pendingTrackItem = audioItem;
          final Audio554348Closure17 localTrackListener = new Audio554348Closure17(this, audioItem);

          // Bundled assets are read through an AssetFileDescriptor; other items go to UrlInfoTask
          // with their URL.
          if (audioItem.isAsset()) {
            final AssetInfoTask assetInfoTask = new AssetInfoTask(localTrackListener);
            pendingTask = assetInfoTask;
            try {
              String filepath = audioItem.url;
              // A non-empty playlist folder is prefixed: folder "music" with url "a.mp3" opens
              // "music/a.mp3".
              String filepathPrefix = playlist != null ? playlist.folder : null;
              if (filepathPrefix != null && !"".equals(filepathPrefix))
                filepath = filepathPrefix + "/" + filepath;
              final AssetFileDescriptor afd = getAssets().openFd(filepath);
              assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
            }
            catch(IOException ioExcept) {
              // openFd failed, so the pending state is cleared and a runnable is posted to the UI
              // thread instead of a result.
              ioExcept.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Audio554348Closure18(this, audioItem));
              }
            }
          }
          else {
            final UrlInfoTask urlInfoTask = new UrlInfoTask(localTrackListener);
            pendingTask = urlInfoTask;
            urlInfoTask.execute(new String[]{ audioItem.url });
          }
        }
      }
      else {
        // No pending item to look up; a runnable is posted to the UI thread instead.
        if (uiHandler != null) {
          uiHandler.post(new Audio554348Closure19(this));
        }
      }
      return;
    }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Item ids carry the track index and group ids the action, as set in onCreateItemContextMenu;
    // an id of -1 and unknown groups go to the superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    else {
      final int groupId = item.getGroupId();
      switch (groupId) {
        // Set ringtone
        case 1: {
          // Sound-setting actions need write-settings access first on API 23 and later, then
          // storage permission; requestSettingsPermission handles the first step and
          // requestWritePermission the second.
          if (ringtoneEnabled) {
            if (canWriteSettings())
              requestWritePermission(1, position);
            else
              requestSettingsPermission(1, position);
          }
          break;
        }
        // Set notification sound
        case 2: {
          if (notificationSoundEnabled) {
            if (canWriteSettings())
              requestWritePermission(2, position);
            else
              requestSettingsPermission(2, position);
          }
          break;
        }
        // Set alarm sound
        case 3: {
          if (alarmSoundEnabled) {
            if (canWriteSettings())
              requestWritePermission(3, position);
            else
              requestSettingsPermission(3, position);
          }
          break;
        }
        // Share
        case 4: {
          // Shares the label built for the selected row, or the generic app line when the label is
          // empty; a missing playlist or item shows an error toast instead.
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              final AudioItem audioItem = playlist.getItem(position);

              if (audioItem != null) {
                String nowPlayingText = buildItemLabel(audioItem);
                if (nowPlayingText.length() == 0)
                  nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, sourceNameResId) );
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, com.mivorio.dev842139.app997318.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, com.mivorio.dev842139.app997318.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        case 6: {
          // Show track info
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }
        // Play
        case 14:
        // Both play groups act the same; 15 only marks the entry offered for the current track.
        case 15: {
          playTrackAt(position);
          analyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Pause indexed track
        case 16: {
          // Pause and stop act only when the chosen row is the current track of the list the
          // service plays.
          if (audioService != null && playlist != null) {
            boolean trackIsOnPlayingPlaylist =
              (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            if (trackIsOnPlayingPlaylist) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, Audio554348.this, audioService.getClass()));
            }
          }
          break;
        }
        // Stop indexed track
        case 17: {
          if (audioService != null && playlist != null) {
            boolean trackIsOnPlayingPlaylist =
                (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            if (trackIsOnPlayingPlaylist) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, Audio554348.this, audioService.getClass()));
            }
          }
          break;
        }
        // Clear indexed track play progress
        case 18: {
          // Clearing progress resets the cache entry's saved position to 0; for the track now
          // playing the service also seeks to 0. Rows are redrawn only if something changed.
          if (audioService != null && playlist != null) {
            boolean trackIsOnPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            boolean changed = false;
            if (trackIsOnPlayingPlaylist) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.updateProgress(playlist.getUrl(position), 0);
              }
              changed =  true;
            }
            else if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUrl(position), 0);
              changed = true;
            }

            if (changed) {
              final RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Download indexed track and play it when ready
        case 11: {
          // Builds a PendingIntent that plays this index through AudioService after the download,
          // carrying the playlist id, the manager prefix, the title and a nested PendingIntent
          // that reloads the playlist file. Each PendingIntent gets a fresh request code from
          // IdGenerator, so one with an equal intent made earlier is not reused.
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              final int requestCode = IdGenerator.nextId();
              final Playlist sourcePlaylist = playlist;
              String trackTitle = audioItem.title;
              final Intent playIntent = new Intent(
                  "com.mivorio.dev842139.app997318.audio.action.PLAY", null,
                  Audio554348.this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev842139.app997318.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
              if (sourcePlaylist != null)
                playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYLIST_ID", sourcePlaylist.id);
              playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio554348_PlaylistManager.getActionPrefix());
              if (trackTitle != null && !trackTitle.isEmpty())
                playIntent.putExtra("com.mivorio.dev842139.app997318.extra.TITLE", trackTitle);
              final Intent playlistLoadIntent =
                  Audio554348_PlaylistManager.createLoadIntent(
                      this, "Audio554348_playlist.json");
              playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.nextId(),
                      playlistLoadIntent, 0));
              final PendingIntent pendingPlayIntent =
                  PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pendingPlayIntent != null) {
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent with autoplay starts the service.
                if (audioCacheService != null) {
                  audioCacheService.downloadUrl(audioItem.url, false, true,
                      pendingPlayIntent);
                } else {
                  final Intent downloadIntent = new Intent(
                      "com.mivorio.dev842139.app997318.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", audioItem.url);
                  downloadIntent.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", true);
                  downloadIntent.putExtra(
                      "com.mivorio.dev842139.app997318.extra.AUTOPLAY_INTENT",
                      pendingPlayIntent);
                  startService(downloadIntent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                    com.mivorio.dev842139.app997318.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        // Download indexed track
        case 12: {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              final Intent intent2;
              // With the cache service bound the call is direct and the method returns at once;
              // otherwise a DOWNLOAD intent without autoplay starts the service.
              if (audioCacheService == null) {
                intent2 = new Intent("com.mivorio.dev842139.app997318.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", audioItem.url);
                intent2.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", false);
              } else {
                audioCacheService.downloadFile(audioItem.url);
                return true;
              }
              startService(intent2);
            }
          }
          break;
        }
        // Suspend indexed track download
        case 13: {
          // Suspending needs the bound cache service; without it nothing happens.
          if (playlist != null && audioCacheService != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
              audioCacheService.cancelDownload(audioItem.url);
          }
          break;
        }
        // Remove indexed track from cache
        case 19: {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              final Intent intent2;
              // Removing from cache calls the bound service directly, or sends a DELETE intent
              // when it is not bound.
              if (audioCacheService == null) {
                intent2 = new Intent("com.mivorio.dev842139.app997318.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", audioItem.url);
              } else {
                audioCacheService.deleteCachedFile(audioItem.url);
                return true;
              }
              startService(intent2);
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  @Override
  public final void onItemClick(int trackIndex) {
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    if (trackIndex < 0)
      return;
    playTrackAt(trackIndex);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    // Builds the row menu: the group id picks the action run by onContextItemSelected and the item
    // id is the row index. Ringtone needs phone capability; play, pause and stop depend on the row
    // being the current track of the list the service plays; download entries appear only for
    // downloadable non-live items.
    if (playlist == null)
      return;
    if (playlist.isValidIndex(trackIndex) == false)
      return;

    final AudioItem audioItem = playlist.getItem(trackIndex);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, trackIndex, 0, com.mivorio.dev842139.app997318.R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(com.mivorio.dev842139.app997318.R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && isPhoneCapable())
      menu.add(1, trackIndex, 0, com.mivorio.dev842139.app997318.R.string.audio_context_menu_ringtone);
    if (notificationSoundEnabled)
      menu.add(2, trackIndex, 0, com.mivorio.dev842139.app997318.R.string.audio_context_menu_notification_sound);
    if (alarmSoundEnabled)
      menu.add(3, trackIndex, 0, com.mivorio.dev842139.app997318.R.string.audio_context_menu_alarm_sound);
    if (shareEnabled)
      menu.add(4, trackIndex, 0, com.mivorio.dev842139.app997318.R.string.audio_context_menu_share);
    // isCurrent being true implies a bound service, and when it is false the || and && below
    // return before calling isPlaying. Example: current track playing offers Pause and Stop;
    // current track paused offers Play (group 15) and Stop.
    final boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex);
    if (!isCurrent || !audioService.isPlaying())
      menu.add(isCurrent ? 15 : 14, trackIndex, 0, R.string.audio_context_menu_play);
    if (isCurrent && audioService.isPlaying())
      menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
    if (isCurrent && !audioService.isStopped())
      menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
    if (isCurrent || (audioService != null && audioCacheService != null))
      menu.add(18, trackIndex, 0, R.string.audio_context_menu_clear_progress);
    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
      menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
      if (audioCacheService != null)
        menu.add(13, trackIndex, 0, R.string.audio_context_menu_suspend_download);
      menu.add(19, trackIndex, 0, R.string.audio_context_menu_remove_from_cache);
    }
  }

  /**
   * Checks, in order, mounted external storage, a valid index, not a live stream and, for
   * ringtones, a phone; then hands the item, the playlist folder and the RingtoneManager type to
   * SetRingtoneService. Each failure shows a toast naming the cause.
   */
  private void setRingtoneFromItem(int trackIndex, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
          getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    else if (playlist != null) {
      AudioItem trackItem = null;
      if (playlist.isValidIndex(trackIndex))
        trackItem = playlist.getItem(trackIndex);
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
              getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
          return;
        }
        else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, com.mivorio.dev842139.app997318.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev842139.app997318.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.mivorio.dev842139.app997318.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev842139.app997318.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, com.mivorio.dev842139.app997318.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, com.mivorio.dev842139.app997318.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have labels; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type) {
    final String typeStr;
    switch (type) {
    case RingtoneManager.TYPE_ALARM:
      typeStr = getString(R.string.alarm_sound);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeStr = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_RINGTONE:
      typeStr = getString(R.string.ringtone);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeStr;
  }

  /**
   * The ringtone kind doubles as the permission request code, so onRequestPermissionsResult maps
   * 1, 2 and 3 back to ringtone, notification and alarm. When storage permission is already
   * granted, the sound is set at once and the pending pair cleared.
   */
  private void requestWritePermission(final int type, int trackIndex) {
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the request is made only after the user accepts the explanation;
      // declining or cancelling clears the pending pair.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio554348.this,
                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingPermissionType);
              break;
            default:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    }
    else {
      switch (type) {
        case 1:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Below API 23 there is no runtime write-settings check, so access is assumed.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Explains, then opens the system write-settings screen for this app with request code 50;
   * onActivityResult continues with the storage step if access was granted.
   */
  private void requestSettingsPermission(final int type, int trackIndex) {
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      public final void onClick(final DialogInterface dialog, final int i) {
        switch (i) {
        case DialogInterface.BUTTON_NEGATIVE:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS );
            intent.setData(Uri.parse("package:com.mivorio.dev842139.app997318"));
            startActivityForResult(intent, 50);
          }
          break;
        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }
  
  /**
   * Both buttons share one listener, which tells them apart by its which argument.
   */
  private void showPermissionDialog(String message,
      final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener cancelListener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * True when the bound service's list is equivalent to ours by isSameAs; the UI uses it to decide
   * whether service events and controls concern this screen.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false.
   */
  private boolean isPhoneCapable() {
    final TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), plus the playlist's player
   * state and current index, in this activity's own preferences.
   */
  private void saveListPosition() {
    if (layoutManager == null)
      return;
    int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (idx == RecyclerView.NO_POSITION)
      idx = 0;
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", idx);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Scrolls back to the saved first row; only listIndex is read here.
   */
  private void restoreListPosition() {
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      final int idx = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(idx);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position is saved each time the screen leaves the foreground.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * A null url counts as not different, so no live fetch starts for it.
   */
  private boolean differsFromLastBadHtml(String url) {
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * Formats a share line from an item. Example: title "Song", album "A", artist "B", no year gives
   * "Song (A, B)", then wrapped in the listening_to string; a web link appends its URL after a
   * space.
   */
  private String buildItemLabel(final AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      final String audioTitle = audioItem.title;
      if (audioTitle != null && audioTitle.length() > 0) {
        final String audioAlbum = audioItem.album;
        final String audioArtist = audioItem.artist;
        final String audioYear = audioItem.year;
        final boolean showAlbum = (audioAlbum != null && audioAlbum.length() > 0);
        final boolean showArtist = (audioArtist != null && audioArtist.length() > 0);
        final boolean showYear = (audioYear != null && audioYear.length() > 0);
        if (showAlbum || showArtist || showYear) {
          nowPlayingText = audioTitle + " (";
          if (showAlbum) {
            nowPlayingText += audioAlbum;
            if (showArtist)
              nowPlayingText += ", " + audioArtist;
            if (showYear)
              nowPlayingText += ", " + audioYear;
          }
          else if (showArtist) {
            nowPlayingText += audioArtist;
            if (showYear)
              nowPlayingText += ", " + audioYear;
          }
          else if (showYear) {
            nowPlayingText += audioYear;
          }
          nowPlayingText += ")";
        }
        else {
          nowPlayingText = audioTitle;
        }
        if (audioItem.isWebLink()) {
          if (nowPlayingText.length() > 0)
            nowPlayingText += " ";
          nowPlayingText += audioItem.url;
        }
      }
      else {
        // With no title the URL alone is used.
        final String audioUrl = audioItem.url;
        if (audioUrl != null && audioUrl.length() > 0)
          nowPlayingText = audioItem.url;
      }
    }
    // Empty text stays empty so callers can substitute their own fallback.
    if (nowPlayingText.length() > 0)
      nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return  nowPlayingText;
  }

  /**
   * Clears the pending markers at once, then on the UI thread closes the spinner, fills the info
   * fields and shows dialog 2; posting to uiHandler moves the UI work to the main thread whichever
   * thread calls this.
   */
  private void showTrackInfo(final AudioItem audioItem, final FetchResult fetchResult) {
    pendingTask = null;
    pendingTrackItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        public final void run() {
         removeDialog(3);

          // A real result puts the stream's song title under the item title after a blank line,
          // and builds a status block with online state, listener counts and bitrate; example:
          // title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
          if (fetchResult != null && fetchResult != FetchResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle =
                (fetchResult.getSongTitle().length() > 0) ?
                    (audioItem.title + newLine + newLine + fetchResult.getSongTitle()) : audioItem.title;
            trackInfoShoutcast =
                (getString(fetchResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, fetchResult.currentListeners, fetchResult.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, fetchResult.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, fetchResult.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, fetchResult.bitrate));

          }
          else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared, so those sections stay hidden for fetched info.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBadHtml(audioItem.url);
        }
      });
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.loadAds(false);
  }

  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request 50 returns from the write-settings screen: if access is now granted and a request is
    // still pending, the storage-permission step runs; otherwise the pending pair is cleared.
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
          requestWritePermission(pendingPermissionType, pendingPermissionTrack);
      }
      else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the ringtone kinds used by requestWritePermission; a grant sets the
    // sound for the remembered track. The pending pair is cleared afterwards whatever the result.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    // Cancels any running info fetch and drops the service reference before the activity goes
    // away.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Reconciles the cache service's entries with the playlist off the main thread: download flags
   * are corrected against file existence and the keep-downloads policy, queued items may start
   * downloading, and play states follow the item the service actually plays. It returns whether
   * anything changed, and onPostExecute redraws the rows only then.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    Audio554348 activity;
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      // Nothing is done until both a playlist and the cache service exist; changed then stays
      // false.
      if (activity.playlist != null && activity.audioCacheService != null) {
        final boolean keepDownloads = CachePolicy.isCacheEnabled();
        final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          final boolean isPlayingList =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is matched against instead of a
          // playing item.
          final AudioItem playingItem = isPlayingList ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          // The loop ends early once the task is cancelled.
          for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
            final AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null)
              continue;
            final String audioUrl = audioItem.url;
            final boolean clipIsPlayingItem = audioItem.matches(playingItem);
            final CacheItem cacheItem;
            if (activity.audioCacheService.isInCache(audioUrl)) {
              cacheItem =
                  activity.audioCacheService.getCacheItem(audioUrl);
              // An entry marked downloaded keeps that mark only if downloads are kept and its file
              // exists; otherwise the mark is removed. Example: keepDownloads false with the file
              // present still clears it.
              if (cacheItem.downloaded) {
                boolean needsToExist =
                    (keepDownloads && activity.audioCacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(
                        activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                if (!needsToExist) {
                  activity.audioCacheService.setItemDownloaded(audioUrl, false);
                  changed = true;
                }
              } else {
                // A DOWNLOADED state without the flag is repaired: the flag is set when the file
                // is kept and exists, otherwise the state drops to NONE.
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean needsToExist =
                      keepDownloads && activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.
                          getFilePath(cacheItem.fileName)).exists();
                  if (needsToExist)
                    activity.audioCacheService.setItemDownloaded(audioUrl, true);
                  else
                    activity.audioCacheService.updateStatus(audioUrl, CacheItem.CacheState.NONE);
                  changed = true;
                }
              }
              // The state comes from the CacheItem fetched before the updates above.
              CacheItem.CacheState cacheState = cacheItem.state;
              // With auto-download on, queued items that are downloadable and not live are
              // started.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(audioItem.url);
                }
              }
              else if ((cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING) &&
                  (!isPlayingList || !clipIsPlayingItem)) {
                // A PLAYING or STREAMING mark on anything but the service's current item of this
                // list is stale and becomes STOPPED.
                activity.audioCacheService.updateStatus(
                    audioUrl, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The item actually playing is marked STREAMING or PLAYING as the service reports, or
            // PAUSED; a stopped service leaves its state unchanged.
            if (isPlayingList && clipIsPlayingItem) {
              if (activity.audioService.isPlaying()) {
                activity.audioCacheService.updateStatus(
                    audioUrl, (activity.audioService.isStreaming() ?
                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                changed = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.audioCacheService.updateStatus(
                    audioUrl, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else {
          // Without a playback service only the download flags are reconciled; play states stay as
          // they are.
          for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
            final AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null)
              continue;
            final String audioUrl = audioItem.url;
            if (activity.audioCacheService.isInCache(audioUrl)) {
              final CacheItem cacheItem =
                  activity.audioCacheService.getCacheItem(audioUrl);
              if (cacheItem.downloaded) {
                boolean needsToExist =
                    (keepDownloads && activity.audioCacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(
                        activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                if (!needsToExist) {
                  activity.audioCacheService.setItemDownloaded(audioUrl, false);
                  changed = true;
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean needsToExist =
                      keepDownloads && activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.
                          getFilePath(cacheItem.fileName)).exists();
                  if (needsToExist)
                    activity.audioCacheService.setItemDownloaded(audioUrl, true);
                  else
                    activity.audioCacheService.updateStatus(audioUrl, CacheItem.CacheState.NONE);
                  changed = true;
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

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the boxed changed flag returned by doInBackground.
      final Boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        if (activity.playlistView != null) {
          final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
