/*
 * Plays one playlist track at a time through a fresh MediaPlayer, driven by start intents (play,
 * pause, stop, next, previous) and by the player's prepared, completion and error callbacks, and
 * reports every change as a local broadcast. A play request naming a playlist other than the one
 * held is parked as a pending id and index while an optional PendingIntent asks for it to be
 * loaded. The static onPlaylistLoaded then reaches the running service through the static instance
 * and starts the pending track on the main thread. Non-asset tracks play from the
 * "audio_cache.dat" map's downloaded file when that file exists, otherwise from their url. Audio
 * focus changes duck or pause playback.
 */
package com.mivorio.dev842139.app997318;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that a page hands over (assets, files, URLs and streams) with MediaPlayer,
 * and broadcasts each change to the pages' AudioServiceReceivers.
 */
public class AudioService extends Service implements AudioFocusCallback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState stores the value, copies it into the playlist's playerState and broadcasts it by
     * name.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev842139.app997318.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, for the PlaylistManagers' static calls. */
    private static AudioService instance;

    /** Where (ms) the next track that starts begins. */
    public int startPosition;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The id of the playlist that the current track was taken from. */
    private String currentPlaylistId;
    /**
     * Replaced for every track and nulled by releasePlayer, so callers reach it only behind the
     * state or prepared guards.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; until then duration and position
     * read as -1 and seekTo does nothing.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /** Play the pending track once its playlist, asked for by a PLAY intent, is loaded. */
    private boolean autoResume;
    /**
     * Set by requestPlaylist and read by onPlaylistLoaded; the index is passed to play unchanged,
     * so a -1 from a play intent without a track index reaches play as is.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private AudioFocusHelper focusHelper;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        focusHelper = new AudioFocusHelper(this, this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusHelper.abandonFocus();
        // Cleared only when it still points here, so a newer instance created meanwhile keeps its
        // reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 marks a play request that names no track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A different playlist is loaded first; the track starts later from onPlaylistLoaded,
            // not here.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else if (state == PlaybackState.Paused && Equality.equal(currentPlaylistId, playlist.id)
                    && (index < 0 || currentItem.matches(playlist.getItem(index)))) {
                // Resumes only when paused on a track taken from this same playlist and the intent
                // names either no track or the paused track; any other request starts a fresh
                // play.
                resume();
            } else {
                // With index -1 and a playlist held, the playlist's current track is replayed, so
                // a plain play after a stop restarts the same track.
                play(index >= 0 || playlist == null ? index : playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next returns false when the playlist does not move, and then nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // autoResume is raised before sending so the load can start the track; with no load intent
        // it stays raised and waits for any load of this id.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoResume = true;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the auto-play, so a later load of the same id is
                // not played.
                autoResume = false;
            }
        }
    }

    /** A PlaylistManager loaded a playlist: play it if a PLAY intent waits for it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // Loads of any other playlist are ignored here.
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            // Posted to the main looper, so setPlaylist and play run on the thread of the
            // service's own callbacks whatever thread the caller uses.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the post runs and cleared before playing, so one request
                    // plays at most once.
                    if (service.autoResume) {
                        service.autoResume = false;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /** A PlaylistManager expanded a playlist into the given new one: cached comparisons are stale. */
    static void onPlaylistExpanded(Playlist expanded) {
        // Only the static comparison cache is reset; the held playlist and current track stay as
        // they are.
        Playlist.resetComparisonCache();
    }

    void play(int index) {
        // An invalid index or no playlist returns without touching the current player or state.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released first, which also clears prepared for the new track.
        releasePlayer();
        currentItem = playlist.getItem(index);
        currentPlaylistId = playlist.id;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // For folder "music" and url "a.mp3" the asset path is "music/a.mp3"; a null or
                // empty folder uses the url alone.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed in finally once setDataSource has taken it, whether
                    // or not that call failed.
                    afd.close();
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The cached path is used only if the map marks the url downloaded and the file
                // still exists; otherwise the url itself is handed to MediaPlayer.
                String path = cache != null && cache.isDownloaded(currentItem.url) ? cache.getPath(currentItem.url) : "";
                player.setDataSource(path.length() > 0 && new File(path).exists() ? path : currentItem.url);
            }
            // Preparation runs in the background and continues in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // On failure no track-changed broadcast is sent; error stops playback and reports it.
            error();
            return;
        }
        // Track change, then Preparing state, then the new now-playing text are broadcast in that
        // order.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        // startPosition applies to one track only: it is reset to 0 right after the seek.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playlist.next decides with the TRACK_ENDED reason whether another track follows; if not,
        // playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void error() {
        // Stopping first means the Stopped state is broadcast before the error message.
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track)));
    }

    void pause() {
        // Only Playing can pause, which also means a player exists.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    void resume() {
        if (state == PlaybackState.Paused) {
            focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    void stop() {
        releasePlayer();
        // With no current item the now-playing text becomes empty.
        currentItem = null;
        focusHelper.abandonFocus();
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The position is broadcast only when the seek was actually issued.
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when no player existed.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void broadcastNowPlayingText() {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck && player != null) {
            // A duckable loss lowers both channels to 20% until onFocusGained restores full
            // volume; any other loss pauses.
            player.setVolume(0.2f, 0.2f);
        } else if (!canDuck) {
            pause();
        }
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1f, 1f);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the url when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared, so that its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the track comes over the network. */
    public boolean isStreaming() {
        // Judged by the url alone, not by whether play used a cached file.
        return currentItem != null && currentItem.isWebLink();
    }

    public int getDuration() {
        // -1 until prepared, as with getCurrentPosition.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL and, below, repeat OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
