/*
 * Shows one playlist of tracks defined by resource arrays, plays them through a bound AudioService
 * and keeps their download state in a bound AudioCacheService. The playlist is either built
 * directly from the resources or loaded and expanded by Audio554351_PlaylistManager, which answers
 * with local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. The connection callbacks hand the playlist
 * to the player, start PlaylistCacheTask and carry out any pending auto-play, while
 * AudioServiceReceiver keeps the seek bar, title and play/pause buttons in step with player
 * broadcasts. Each row has a context menu for ringtones behind permission checks, sharing,
 * downloads, playback control and track details; the details are fetched in background tasks
 * behind a progress dialog and shown in a second dialog whose text survives activity recreation.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the adapter's click and context-menu listener; refreshList passes it to
 * PlaylistAdapter, which calls back onItemClick and onCreateItemContextMenu with the row position.
 */
public class Audio554351 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemSelectListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared against the "no track" string to decide whether the title
     * may be replaced.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheTask cacheTask;
    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the track-info dialog and are written to and
     * read from the saved instance state, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up; it is saved as
     * a parcelable, and a non-null value on restore counts as restoring track info in onCreate.
     */
    AudioItem pendingTrack;
    TrackInfoTask infoTask;
    /**
     * Compared against a track URL by isNewTrackInfo; it is saved and restored under its own key
     * in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through the playlist manager; this decides
     * whether onStop saves the playlist and whether onRestart reloads ads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Both are created in onCreate; most UI paths call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while the menu shows it; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * expand the action view once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheQueue;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver, and it names the app in
     * the fallback share text.
     */
    int shareSourceId = -1;
    /**
     * Both fields hold a pending ringtone request between asking for a permission and getting the
     * answer: the type is 1 for ringtone, 2 for notification and 3 for alarm and doubles as the
     * permission request code, and the index is the playlist row; -1 means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only; applyToolbarColors replaces both colours at the end of onCreate and
     * again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set before each bindService
     * call and stays true until onStop, so onStart never binds twice and onStop still unbinds a
     * binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are offered and whether the matching actions
     * run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after every tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Row index to play once the playlist and the player are both ready, taken from the launch
     * intent's "AutoPlayTrack" extra; -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef, refreshes the UI, then reconciles
        // playlists: a non-empty service playlist that isSameAs ours replaces our instance, so
        // activity and service share one object; a missing or empty one receives our playlist; a
        // different non-empty one is left alone. A pending auto-play is then started.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio554351.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio554351.this.serviceBound = true;
            Audio554351.this.updatePlayerUi();
            isProgressLoggingEnabled();
            // A paused player on this playlist resumes the blinking time label that marks the
            // paused state.
            if (Audio554351.this.audioService != null && Audio554351.this.isPlayingThisPlaylist() && Audio554351.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio554351.this.startBlinking();
            }
            if (Audio554351.this.playlist != null && Audio554351.this.audioService != null) {
                Playlist p = Audio554351.this.audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (Audio554351.this.playlist.isSameAs(p)) {
                        // Adopting the service's instance keeps the current index and player state
                        // that the service tracks; the adapter is pointed at the same object so
                        // the rows show them.
                        Audio554351.this.playlist = p;
                        Audio554351.this.audioService.startPosition = 0;
                        Audio554351.this.audioService.setAutoResume(isDebugEnabled());
                        isDebugEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio554351.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service has no usable playlist, so it gets ours and starts from position
                    // 0.
                    Audio554351.this.audioService.setPlaylist(Audio554351.this.playlist);
                    Audio554351.this.audioService.startPosition = 0;
                    Audio554351.this.audioService.setAutoResume(isDebugEnabled());
                }
                isDebugEnabled();
                // An explicit track from the launch intent wins over a general auto-play request;
                // both are cleared so a later reconnection does not play again.
                if (Audio554351.this.autoPlayTrack >= 0) {
                    Audio554351.this.playTrackAt(Audio554351.this.autoPlayTrack);
                    Audio554351.this.autoPlayTrack = -1;
                    Audio554351.this.autoPlayPending = false;
                } else if (Audio554351.this.autoPlayPending) {
                    Audio554351.this.playTrackAt(0);
                    Audio554351.this.autoPlayPending = false;
                }
            }
            // Runs on every connection, even without a playlist, because getShuffleMode and
            // getRepeatMode fall back to the service's modes.
            Audio554351.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio554351.this.serviceBound = false;
        }
    };
    /**
     * Binds the cache service, then starts PlaylistCacheTask; refreshList starts another task when
     * the playlist arrives after this connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio554351.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio554351.this.cacheBound = true;
            // The two file calls come before the task is created, so the task runs against the
            // cache service after both have returned.
            Audio554351.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio554351.this.cacheService.mergeAndDeleteFile("Audio554351_cache.dat");
            Audio554351.this.cacheTask = new PlaylistCacheTask();
            Audio554351.this.cacheTask.activity = Audio554351.this;
            Audio554351.this.cacheTask.execute();
            isDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            Audio554351.this.cacheBound = false;
            Audio554351.this.cacheQueue = null;
            isDebugEnabled();
        }
    };
    // Toggles the current-time label to make it blink while paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies the stored visibility and then flips it, so two ticks make one
        // visible-invisible cycle at BlinkTimer's pace; nothing happens before the time view has
        // been looked up.
        @Override
        public final void run() {
            if (Audio554351.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio554351.this.blinkVisible) {
                    view = Audio554351.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio554351.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio554351.this.blinkVisible = !Audio554351.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the player and posts itself again after 1000 ms
     * while the player is playing; once playback stops the chain ends until updatePlayerUi posts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio554351.this.audioService != null) {
                if (Audio554351.this.seekBar != null) {
                    int pos = Audio554351.this.audioService.getCurrentPosition();
                    // The service reports -1 when no position is available, and the label then
                    // falls back to "0:00".
                    if (pos != -1) {
                        Audio554351.this.seekBar.setProgress(pos);
                        Audio554351.this.setCurrentTime(formatTime(pos));
                    } else {
                        Audio554351.this.seekBar.setProgress(pos);
                        Audio554351.this.setCurrentTime("0:00");
                    }
                    if (Audio554351.this.audioService.isPlaying()) {
                        Audio554351.this.seekBar.postDelayed(Audio554351.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    /**
     * Builds share text from a track: the title, then artist, album and year in parentheses,
     * joined by ", " and each only when non-empty, then the URL for web links, all wrapped in the
     * listening_to string. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". With no title, only the URL is used; with neither, the result is "".
     */
    private String getTrackShareText(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The branches add a separator only between parts that are present, so no
                    // leading comma or empty "()" can appear.
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // For web links the URL follows the title after one space.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                description = title;
            } else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }
        // Empty text is returned as is, so callers can test for length 0 and put in their own
        // fallback.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Records the request, then sets the ringtone at once if WRITE_EXTERNAL_STORAGE is already
     * granted; otherwise it asks for the permission, first through an explanatory dialog when the
     * platform says a rationale should be shown. The answer arrives in onRequestPermissionsResult
     * with the type as request code.
     */
    private void requestStoragePermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing clears the pending pair, so a later
                                // result cannot act on a stale row.
                                Audio554351.this.pendingPermissionType = -1;
                                Audio554351.this.pendingPermissionIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio554351.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio554351.this.pendingPermissionType);
                                return;
                            default:
                                Audio554351.this.pendingPermissionType = -1;
                                Audio554351.this.pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio554351.this.pendingPermissionType = -1;
                        Audio554351.this.pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission already held: type 1, 2 or 3 maps to the ringtone, notification or alarm
        // sound, and any other value does nothing.
        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete here, so the pending pair is cleared.
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Fills the track-info fields from a fetch result. Only a result other than the
     * FetchResult.empty() instance (compared by reference) adds the stream's song title and a
     * five-line status block; artist, album and year are always set to "", so the dialog hides
     * those sections.
     */
    private void fillTrackInfo(AudioItem item, FetchResult result) {
        String shoutcast;
        if (result != null && result != FetchResult.empty()) {
            String lineEnd = System.getProperty("line.separator");
            // Example: item title "Radio One" and song title "Tune" give "Radio One", two line
            // separators, then "Tune"; an empty song title leaves just the item title.
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + result.getSongTitle() : item.title;
            // Lines in order: online or offline (status non-zero means online), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineEnd)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineEnd)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineEnd)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineEnd)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Can run from a background task's callback, so the pending state is cleared here and all
     * dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final FetchResult result) {
        this.infoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog first so it does not stay behind the info
                    // dialog; the scroll is reset so a new track opens at the top.
                    Audio554351.this.removeDialog(3);
                    Audio554351.this.fillTrackInfo(item, result);
                    Audio554351.this.trackInfoScrollY = 0;
                    Audio554351.this.showingTrackInfo = true;
                    Audio554351.this.showDialog(2);
                    Audio554351.this.isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL is drawn in the accent colour and SHUFFLE in the primary colour; any other mode
     * gets the accent colour with the icon reset.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, shuffling when SHUFFLE is
     * chosen, then redraws the indicator, stores the mode name under "PLAYLIST_MODE" and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when it does not hold the same tracks as
            // ours, which was shuffled just above, so it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !currentPlaylist.hasSameTracks(this.playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit() writes synchronously, so getShuffleMode reads the new value straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF is drawn in the accent colour; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS
     * keeps the normal icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int color;
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the indicator, stores the mode
     * name under "REPEAT_MODE" and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only while playing and only when the service is playing this
     * playlist; otherwise play is shown. Both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isUiLoggingEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null lastBadHtml makes every non-null URL count as new; a null URL is never new.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * On Android M and later, changing system sounds needs the write-settings grant, which can
     * only be given on a system settings screen; the dialog explains this before opening it.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio554351.this.pendingPermissionType = -1;
                        Audio554351.this.pendingPermissionIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened for this package; on return, onActivityResult with
                        // request code 50 continues with the storage permission step.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app997318"));
                        Audio554351.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio554351.this.pendingPermissionType = -1;
                        Audio554351.this.pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio554351.this.pendingPermissionType = -1;
                Audio554351.this.pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Static helpers that let other classes in this package act on an instance's track-info state:
     * handleFetchResult forwards to showTrackInfo and each of the others clears one field.
     */
    static void handleFetchResult(Audio554351 audio, AudioItem item, FetchResult result) {
        audio.showTrackInfo(item, result);
    }

    static void resetTrackInfoScroll(Audio554351 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio554351 audio) {
        audio.infoTask = null;
    }

    static void clearPendingTrackItem(Audio554351 audio) {
        audio.pendingTrack = null;
    }

    /**
     * Gives the service a new playlist instance while keeping its place. When the service's
     * playlist does not match ours but isSameAs the new one, the new playlist's current index is
     * set to the service's current track; when it neither matches nor isSameAs, the service is
     * left untouched. With no previous playlist the new one is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = this.audioService.getPlaylist();
            if (previousPlaylist != null) {
                // Called before the matches and isSameAs comparisons below.
                Playlist.resetComparisonCache();
                if (!previousPlaylist.matches(this.playlist)) {
                    if (!previousPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the item the service is
                    // playing; otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by URL. Example: playing item at old index 4 is found at
                    // index 6, so 6 is used.
                    int trackIndex = previousPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.same(previousPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the player state, so a later saveScroll records the
                // real state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of one already showing instead of
     * queueing behind it.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    /**
     * A barColor of -1 takes the primary colour from the toolbar theme's primary text colour; any
     * other value is used directly. The accent colour starts as the primary colour and becomes the
     * theme's secondary text colour when a toolbar theme exists. Play, pause, previous, next, the
     * title and both time labels get the primary colour; shuffle and repeat get the accent colour.
     */
    private void applyToolbarColors(int barColor) {
        if (barColor == -1) {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, style));
            }
        } else {
            this.primaryColor = barColor;
        }
        this.accentColor = this.primaryColor;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, style), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, the device can make calls; each failure shows
     * its own toast. On success SetRingtoneService is started with the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev842139.app997318.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev842139.app997318.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev842139.app997318.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private static boolean isTextLoggingEnabled() {
        return true;
    }

    /**
     * Makes idx current, hands the playlist to the service from position 0 without auto-resume,
     * and sends the play action with the track index. Nothing is sent unless the adapter has an
     * item at idx and the service is bound.
     */
    private void playTrackAt(int idx) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(idx) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app997318.extra.TRACK_INDEX", idx);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlayerUi treat the title as
            // unset and show the new now-playing text.
            this.titleView = null;
            // Before the first connection the service is also bound, and onServiceConnected
            // refreshes the UI; when already bound, the UI is refreshed here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the "no
     * track" comparisons stay correct.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the tracks from the four resource arrays and save the
     * result. The manager is first seeded with an empty playlist carrying this screen's id, modes
     * and owner class. The answer comes as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
     * spinner shows until then.
     */
    private void startPlaylistManager() {
        Intent intent = new Intent("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554351_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio554351/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio554351_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554351_track_files);
        intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554351_track_titles);
        intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554351_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554351_track_types);
        intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", "Audio554351_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and otherwise
     * swapping its playlist, then restores the saved scroll position and carries out any pending
     * auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio554351));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScroll();
        if (this.cacheService != null) { // a playlist loaded after the cache service connected
            this.cacheTask = new PlaylistCacheTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
        // Auto-play needs both the playlist and the service; without either, the requests stay
        // pending for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist): a stopped player always
                // starts the track, a paused one only when it holds another playlist, and a
                // playing one is never interrupted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                // The explicit track request is consumed even when the player was busy, so it
                // never fires later.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in a file shared under one fixed name; the scroll position uses the
     * activity's own file through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app997318.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatPref returns null only when no preferences object is
     * available, and otherwise defaults to OFF, so the playlist and service fallbacks apply only
     * in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode tempMode = loadRepeatPref();
        if (tempMode != null) {
            return tempMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode tempMode = loadShufflePref();
        if (tempMode != null) {
            return tempMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * As with the repeat mode, a stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row index stored by saveScroll, or to row 0 when nothing is stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the playlist's player state and current index.
     */
    private void saveScroll() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service's playlist isSameAs ours; the UI uses this to tell whether the
     * service's playback belongs to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings grant did not exist, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view now when the menu exists; otherwise progressWhenReady
     * makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        boolean showWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            showWhenReady = false;
        } else {
            showWhenReady = true;
        }
        this.progressWhenReady = showWhenReady;
    }

    /**
     * Also clears the deferred request, so a menu created later does not show a spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop clears it. When the service is
     * playing this playlist, it enables the bar, fills in maximum, position, times and title once
     * the player is prepared, posts progressUpdater while playing and installs the seek listener.
     * Otherwise it shows the idle state: bar disabled, times "0:00", title "no track", blinking
     * stopped, rows redrawn.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before preparation there is no duration, so the bar stays at 0 while still
                // enabled.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when it is unset or shows "no track", so text
                    // from broadcasts such as error messages is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getCurrentPosition();
                    String time;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service holds this playlist; the
                // time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio554351.this.audioService != null) {
                            if (Audio554351.this.isPlayingThisPlaylist()) {
                                Audio554351.this.audioService.seekTo(progress);
                            }
                            Audio554351.this.setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: the list is redrawn so no row still appears as playing.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts this playlist into the manager and asks it to save to the same JSON file that LOAD and
     * EXPAND use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.action.SAVE", null, this, Audio554351_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", "Audio554351_playlist.json");
        Audio554351_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops blinking and leaves the label visible; nothing happens until the time view has been
     * looked up.
     */
    private void resetBlink() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id encodes the action and the item id carries the row
     * position, which onContextItemSelected decodes. Entries depend on the feature flags,
     * telephony, whether this row is the service's current track and whether it can be downloaded.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // isCurrent can be true only when the service is bound, which makes the audioService
            // calls below it safe whenever isCurrent is checked first.
            boolean isCurrent = isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
            // Play is offered unless this row is already playing; group 15 marks the current row
            // and 14 any other, and both lead to playTrackAt.
            if (!isCurrent || !this.audioService.isPlaying()) {
                menu.add(isCurrent ? 15 : 14, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrent && this.audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrent && !this.audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Clearing progress is offered for the current row, or for any row when both services
            // are bound.
            if (isCurrent || (this.audioService != null && this.cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_clear_progress);
            }
            // Download entries only for downloadable tracks that are not live streams; suspending
            // needs the bound cache service, the others can start it through an intent.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (this.cacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_suspend_download);
                }
                menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554351_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen: with the grant in place, a
     * pending ringtone request continues with the storage permission; without it, the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingPermissionType == -1 || this.pendingPermissionIndex == -1)) {
                        requestStoragePermission(this.pendingPermissionType, this.pendingPermissionIndex);
                        break;
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionIndex = -1;
                    break;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop send actions to the service; previous and next
     * go through the service when it holds this playlist and otherwise only move this playlist's
     * cursor and redraw the rows; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Starts at the playlist's current track, or at 0 when there is no
                        // playlist.
                        playIntent.putExtra("com.mivorio.dev842139.app997318.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                // Without playback of this playlist, previous only moves the highlighted track;
                // nothing is played.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Decodes entries built by onCreateItemContextMenu: the item id is the row position and the
     * group id the action. Items with id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: stores the track and shows the progress dialog, whose onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    this.pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm share one path: with the write-settings grant, go
            // straight to the storage permission step; without it, first open the settings screen,
            // which returns through onActivityResult.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;
            // Shares the track's text, or "listening to" plus the app name when the track yields
            // no text.
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String text = getTrackShareText(track);
                            String message = text.length() == 0 ? getString(R.string.listening_to, AppNameResolver.getAppName(this, this.shareSourceId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and plays it afterwards. The play request, with track index,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file, is wrapped in a PendingIntent for the cache service to fire when the download
            // finishes.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // apart; PendingIntents whose intents differ only in extras would
                        // otherwise match and overwrite each other.
                        int requestCode = IdGenerator.nextId();
                        Playlist list = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app997318.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app997318.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYLIST_MANAGER_PREFIX", Audio554351_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app997318.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554351_PlaylistManager.createLoadIntent(this, "Audio554351_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound it is called directly; otherwise it is
                        // started with a DOWNLOAD intent carrying the URL and the play request.
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadUrl(track.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app997318.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without auto-play; a bound cache service is called directly,
            // otherwise a DOWNLOAD intent starts it.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app997318.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivorio.dev842139.app997318.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.downloadFile(track.url);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Both play groups act the same; the group only records whether the row was current
            // when the menu opened.
            case 14:
            case 15:
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is still the current track of this playlist in
            // the service, since the menu may be stale by the time it is used.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the current track the player seeks to 0 and the stored progress is reset; for
            // another row only the progress stored by the cache service is reset. Rows are redrawn
            // only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean needUpdate = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUrl(position), 0);
                        }
                        needUpdate = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUrl(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev842139.app997318.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev842139.app997318.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(track.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved track-info and menu state, reads the auto-play
     * request, then gets the playlist: from the manager when the tracks need expanding, or built
     * straight from resources otherwise. When the manager is already loading, its broadcast will
     * deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio554351_activity_title);
        // The music controls are inflated into the stub; when inflation returns null the stub is
        // hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; -1 means not set yet.
        if (this.shareSourceId == -1) {
            this.shareSourceId = AppNameResolver.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at recreation counts as showing track info, which changes the
            // load's maximum age below.
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A missing extra leaves autoPlayTrack at -1.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio554351_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554351_track_types, R.array.Audio554351_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Normally a stored playlist up to one day old is acceptable; while track info is
                // being shown or restored, 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.action.LOAD", null, this, Audio554351_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.FILENAME", "Audio554351_playlist.json");
                loadIntent.putExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Tracks that need no expansion are built in place from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio554351/playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.loadFromResources(this, R.array.Audio554351_track_files, R.array.Audio554351_track_titles, R.array.Audio554351_track_descriptions, R.array.Audio554351_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a load, the flags are recomputed from the resources; after
            // recreation they come from the saved state.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554351_track_types, R.array.Audio554351_track_files);
            }
            if (Audio554351_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds(false);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, whose buttons clear showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog shown while the details are fetched. onPrepareDialog fills the
     * first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio554351.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio554351.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so it is rebuilt fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio554351.this.infoTask != null) {
                            Audio554351.this.infoTask.cancel(true);
                            Audio554351.this.infoTask = null;
                            Audio554351.this.pendingTrack = null;
                            Audio554351.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share item as an always-shown icon when sharing is enabled; the refresh item stays
     * only when a refresh is needed and then picks up a deferred spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ads after the superclass's delayed load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds(false);
    }

    /**
     * Cancels a running fetch so its result cannot reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; the return value is true when handled, otherwise the superclass
     * gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the reload, so refreshList can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                saveScroll();
                startPlaylistManager();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the player's now-playing text and URL when the player is prepared; otherwise
            // the playlist's current track through getTrackShareText; with neither, "listening to"
            // plus the app name.
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isWebLink()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + current.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = getTrackShareText(this.playlist.getCurrentItem());
                }
                String text = message.length() == 0 ? getString(R.string.listening_to, AppNameResolver.getAppName(this, this.shareSourceId)) : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        this.retainedInstance = false;
    }

    /**
     * For dialog 2, fills each section (title, artist, album, year, stream status, description)
     * and hides the heading, divider and text of any empty section. For dialog 3, starts the
     * background fetch that matches the pending track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the "no title" text.
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(this.trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // before that the view has no height to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio554351.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null pending track means nothing to fetch, and the handler posts the closing
            // callback instead.
            AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live streams are queried with Fetcher unless isNewTrackInfo rejects the URL, in
                // which case the dialog opens with an empty result at once.
                if (track.type.isLiveStream()) {
                    if (isNewTrackInfo(track.url)) {
                        this.pendingTrack = track;
                        Audio554351Closure16 callback = new Audio554351Closure16(this, track);
                        Fetcher task = new Fetcher(callback);
                        this.infoTask = task;
                        task.execute(new String[]{track.url});
                        return;
                    }
                    showTrackInfo(track, FetchResult.empty());
                    return;
                }
                this.pendingTrack = track;
                Audio554351Closure17 callback = new Audio554351Closure17(this, track);
                // Bundled assets are read through an AssetFileDescriptor; other tracks go to
                // UrlInfoTask with their URL.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.infoTask = task;
                    try {
                        String fileName = track.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio554351Closure18(this, track));
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(callback);
                this.infoTask = task;
                task.execute(new String[]{track.url});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio554351Closure19(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; the repeat entry
     * defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem selectedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode rMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (rMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = submenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types stored by requestStoragePermission; on a
     * grant the stored row is set, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, granted or not.
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are reloaded on restart only for playlists that need expansion.
        if (this.playlistExpandable) {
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
     * Marks that a configuration change is in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view when it is showing, so a restored dialog
     * reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the player and cache services unless already bound or binding,
     * and registers the three local receivers. A receiver field is non-null only while it is
     * registered, which keeps onStart and onStop in balance.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 0 is used for binding; the connection callback does
        // the playlist work.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev842139.app997318.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev842139.app997318.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app997318.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app997318.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app997318.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app997318.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev842139.app997318.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev842139.app997318.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Draws the current state at once instead of waiting for the first broadcast or
        // connection.
        updatePlayerUi();
    }

    /**
     * Saves the playlist when it needs expansion and no save is running, cancels the cache task,
     * unbinds both services and unregisters all receivers. The cached seek bar and title views are
     * dropped so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio554351_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Also unbinds when the binding has not connected yet, which serviceBinding alone records.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * barColor -1 means no swatch colour, and the controls keep their background; the button
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int buttonColor) {
        if (barColor != -1) {
            this.toolbarColor = barColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(buttonColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app997318.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app997318.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist and keep
     * the modes in effect before the load; NOT_LOADED starts an expansion; ERROR with status
     * ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sync = true;
            if ("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is pushed to the service only when a service exists and holds
                // either no playlist or one that isSameAs ours; otherwise playback of another
                // playlist is left alone.
                if (Audio554351.this.audioService == null
                        || Audio554351.this.audioService.getPlaylist() != null && !Audio554351.this.audioService.getPlaylist().isSameAs(Audio554351.this.playlist)) {
                    sync = false;
                }
                // Modes are read before the swap, so a loaded file cannot override the user's
                // current shuffle and repeat choices.
                Playlist.RepeatMode oldRepeatMode = Audio554351.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio554351.this.getShuffleMode();
                Playlist loadedPlaylist = Audio554351_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio554351.this.playlist = loadedPlaylist;
                    Audio554351.this.playlist.repeatMode = oldRepeatMode;
                    Audio554351.this.playlist.shuffleMode = oldShuffleMode;
                    // The order matters: the service keeps its place first, then the list is
                    // redrawn (which may auto-play), the indicators are updated and the merged
                    // playlist is saved back.
                    Audio554351.this.syncServicePlaylist(Audio554351.this.playlist);
                    Audio554351.this.refreshList();
                    Audio554351.this.updateModeIndicators();
                    Audio554351.this.savePlaylist();
                    // sync can only be true when the service is non-null, so this call cannot hit
                    // a null service.
                    if (sync) {
                        Audio554351.this.audioService.setPlaylist(Audio554351.this.playlist);
                        Audio554351.this.audioService.startPosition = 0;
                    }
                    isUiLoggingEnabled();
                    Audio554351.this.updatePlayerUi();
                    isProgressLoggingEnabled();
                    if (Audio554351.this.audioService != null && Audio554351.this.isPlayingThisPlaylist()
                            && Audio554351.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio554351.this.startBlinking();
                    }
                    isDebugEnabled();
                }
                return;
            }
            if ("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio554351.this.startPlaylistManager();
                return;
            }
            // Same installation as for LOADED but without saving, since the expansion was asked to
            // save already; the refresh spinner is hidden afterwards.
            if ("com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio554351.this.audioService == null
                        || Audio554351.this.audioService.getPlaylist() != null && !Audio554351.this.audioService.getPlaylist().isSameAs(Audio554351.this.playlist)) {
                    sync = false;
                }
                Playlist.RepeatMode oldRepeatMode = Audio554351.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio554351.this.getShuffleMode();
                Playlist expandedPlaylist = Audio554351_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio554351.this.playlist = expandedPlaylist;
                    Audio554351.this.playlist.repeatMode = oldRepeatMode;
                    Audio554351.this.playlist.shuffleMode = oldShuffleMode;
                    Audio554351.this.syncServicePlaylist(Audio554351.this.playlist);
                    Audio554351.this.refreshList();
                    Audio554351.this.updateModeIndicators();
                    if (sync) {
                        Audio554351.this.audioService.setPlaylist(Audio554351.this.playlist);
                        Audio554351.this.audioService.startPosition = 0;
                    }
                    isDebugEnabled();
                }
                Audio554351.this.hideRefreshAction();
                return;
            }
            // Only the ERROR action gets past this test; the STATUS extra must name a LoadStatus
            // constant or valueOf throws.
            if (!"com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app997318.Audio554351.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app997318.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (LoadStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Audio554351.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDebugEnabled();
        }
    }

    /**
     * Applies player broadcasts to the UI, but only while the service is playing this playlist;
     * broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio554351.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app997318.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app997318.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on any other string
                // and on null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and the new title at once and zeroes the
                    // progress.
                    case Preparing:
                        if (Audio554351.this.audioService != null) {
                            Audio554351.this.setTrackTitle(Audio554351.this.audioService.getNowPlayingText());
                        }
                        Audio554351.this.updatePlayPauseButtons(true);
                        Audio554351.this.resetBlink();
                        if (Audio554351.this.seekBar != null) {
                            Audio554351.this.seekBar.setProgress(0);
                        }
                        Audio554351.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and blanks the title unless it already reads "no
                    // track".
                    case Stopped:
                        Audio554351.this.resetSeekBar();
                        Audio554351.this.updatePlayPauseButtons(false);
                        Audio554351.this.resetBlink();
                        if (Audio554351.this.statusText != null
                                && !Audio554351.this.statusText.equals(Audio554351.this.getString(R.string.no_track))) {
                            Audio554351.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything, including restarting the once-a-second progress
                    // updates.
                    case Playing:
                        isUiLoggingEnabled();
                        Audio554351.this.updatePlayerUi();
                        Audio554351.this.updatePlayPauseButtons(true);
                        Audio554351.this.resetBlink();
                        break;
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        Audio554351.this.updatePlayPauseButtons(false);
                        Audio554351.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the playing marker follows the player.
                RecyclerView.Adapter adapter = Audio554351.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position is applied only when the seek bar is still attached.
            if ("com.mivorio.dev842139.app997318.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio554351.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev842139.app997318.extra.SEEK_POSITION", 0);
                    Audio554351.this.seekBar.setProgress(pos);
                    Audio554351.this.setCurrentTime(formatTime(pos));
                    return;
                }
                isProgressLoggingEnabled();
                return;
            }
            // Empty or missing text shows "no track"; while the player is stopped, new text blanks
            // the title unless it already reads "no track".
            if ("com.mivorio.dev842139.app997318.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTextLoggingEnabled();
                String title = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (Audio554351.this.audioService != null && Audio554351.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio554351.this.statusText != null
                            && !Audio554351.this.statusText.equals(Audio554351.this.getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = Audio554351.this.getString(R.string.no_track);
                }
                Audio554351.this.setTrackTitle(title);
                return;
            }
            // Only ERROR gets past this test; its message replaces the title when present.
            if (!"com.mivorio.dev842139.app997318.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app997318.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app997318.extra.ERROR_MESSAGE");
                if (text != null) {
                    Audio554351.this.setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist track with the files on disk and,
     * when the player is bound, with what it is playing. It runs off the main thread, stops early
     * when cancelled and redraws the list afterwards if any record changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio554351 activity;

        /**
         * Returns whether any cache record was changed; with no playlist or cache service it
         * returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // A track counts as current only when the service holds this playlist;
                    // otherwise an empty item is compared, so no row is treated as current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem item = this.activity.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.isInCache(uri)) {
                                CacheItem cItem = this.activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded is reset when the cache is off or its
                                // file is missing; a record in state DOWNLOADED without the flag
                                // gets the flag when the file exists and is otherwise reset to
                                // NONE.
                                if (cItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileExists(cItem.fileName))) {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileExists(cItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams are downloaded; a record still showing PLAYING
                                // or STREAMING for a track that is not current is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the record is
                            // left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.updateStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file check runs: flags are corrected as above,
                    // and unchanged records are skipped with continue so they do not count as
                    // changes.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem item = this.activity.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.url;
                            if (this.activity.cacheService.isInCache(uri)) {
                                CacheItem cItem = this.activity.cacheService.getCacheItem(uri);
                                if (cItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileExists(cItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileExists(cItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when a record changed and the task was not cancelled; a missing
         * list view is skipped.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
