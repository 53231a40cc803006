/*
 * Drives AudioService under Robolectric the way the pages do: each test binds the service, starts
 * it with command intents and checks the local broadcasts it sends, recorded as short strings. The
 * setup in bind registers one receiver for the service's broadcasts, creates the service and takes
 * the instance out of its binder. It then gives that instance a three-track playlist whose media
 * each last one second through ShadowMediaPlayer. send delivers a command and then idles the main
 * looper, and events() drains what was recorded, so each assertion sees only the broadcasts of the
 * steps before it. Moving the looper clock forward by a track's length is how a test makes a track
 * end.
 */
package com.mivorio.dev842139.app997318;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** AudioService, bound and started as the pages do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the service's action, broadcast and extra names; each name in this
     * test is built by appending to it.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app997318.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. A state change is stored as the bare state text; every other
     * broadcast is stored as its action's last segment, a space and its extra, e.g. "TRACK_CHANGED
     * 1".
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // each track lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One filter takes all five broadcast actions; the receiver below tells them apart by the
        // text after the last dot.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        for (String b : new String[]{"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // An intent matches only if the filter holds each of its categories, so this keeps
        // broadcasts that carry the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps only the text after the last dot, so PREFIX + "broadcast.TRACK_CHANGED"
                // becomes "TRACK_CHANGED".
                String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                // Picks the extra that goes with the action. Int extras default to -1, so a
                // missing value shows as "-1", and any other action falls through to reading the
                // error message.
                String extra = action.equals("STATE_CHANGED") ? i.getStringExtra(PREFIX + "extra.STATE")
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT")
                        : action.equals("POSITION_CHANGED") ? "" + i.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1)
                        : action.equals("TRACK_CHANGED") ? "" + i.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1)
                        : i.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                events.add(action.equals("STATE_CHANGED") ? extra : action + " " + extra);
            }
        }, filter);

        // The same START intent both creates the service and binds it, as the pages do.
        Intent start = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns a ServiceBinder, and the instance is reached through its serviceRef, so
        // later calls act on the object the controller created.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        // Three tracks from the Audio554351 resources; the assertions below expect their titles to
        // read Song 1 to Song 3.
        playlist = new Playlist.PlaylistExpander(context).loadFromResources(context, R.array.Audio554351_track_files,
                R.array.Audio554351_track_titles, R.array.Audio554351_track_descriptions, R.array.Audio554351_track_types).build();
        service.setPlaylist(playlist);
        // Set before any command is sent, so the first play in each test sees them.
        service.startPosition = 0;
        service.setAutoResume(false);
    }

    /**
     * Adds the track index extra only when trackIndex is 0 or more (callers pass -1 for none). It
     * then idles the main looper so broadcasts posted during the command reach the receiver before
     * the caller checks events.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the recorded broadcasts and clears the list, so the next call holds only what came
     * after this one; calling it and ignoring the result discards earlier events.
     */
    private List<String> events() {
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    @Test
    public void playsTheTracksInOrderPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 0);
        // A fresh play is expected to broadcast the track change, then Preparing, then the title,
        // then Playing once prepared.
        assertEquals(List.of("TRACK_CHANGED 0", "Preparing", "NOW_PLAYING_TEXT_CHANGED Song 1", "Playing"), events());
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertEquals(1000, service.getDuration());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // Advancing the clock by the 1000 ms track length ends track 0, and the service moves on
        // to track 1 by itself.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(List.of("TRACK_CHANGED 1", "Preparing", "NOW_PLAYING_TEXT_CHANGED Song 2", "Playing"), events());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        service.seekTo(500);
        // Idled after seekTo so the POSITION_CHANGED broadcast arrives before events() is read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Paused", "POSITION_CHANGED 500"), events());
        // Play on the paused track resumes it where it is
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), events());
        assertEquals(500, service.getCurrentPosition());

        // Track 1 sits at 500 ms of 1000, so 500 ms more ends it and Song 3 starts.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("Song 3", service.getNowPlayingText());
        // the last track ends: repeat is off, so playback stops
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        List<String> last = events();
        // Only the last two events are checked; the now-playing text is cleared on stop, so its
        // broadcast carries an empty string after the space.
        assertEquals(List.of("Stopped", "NOW_PLAYING_TEXT_CHANGED "), last.subList(last.size() - 2, last.size()));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());

        // the page moves to the tapped track, then asks to play it: another track while paused plays that one
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        // Discards the events of this play and pause so the next check starts fresh.
        events();
        // The playlist's index moves to 1 while track 0 is paused, so play with index 1 must
        // switch tracks instead of resuming, and the first event is a track change.
        playlist.setCurrentIndex(1);
        send(service.getPlayAction(), 1);
        assertEquals("TRACK_CHANGED 1", events().get(0));
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // Starts on the last of three tracks to test the ends. With repeat off, next stays put;
        // with ALL_TRACKS it wraps to 0, and previous wraps back to 2.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Song 3", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events();
        // With ONE_TRACK, the end of the track after 1000 ms replays index 2, which gives the same
        // four events as a fresh play.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(List.of("TRACK_CHANGED 2", "Preparing", "NOW_PLAYING_TEXT_CHANGED Song 3", "Playing"), events());

        // Shuffle is set on the playlist field directly, and the service's getShuffleMode is
        // expected to report it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        List<Integer> seen = new ArrayList<>();
        // Three nexts from track 2 with shuffle on: the first two are expected to cover 0 and 1,
        // and the third to land back on 2.
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            seen.add(playlist.getCurrentIndex());
            assertTrue(service.isPlaying());
        }
        assertEquals(2, (int) seen.get(2));
        assertTrue(seen.contains(0) && seen.contains(1));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() throws Exception {
        // A one-track playlist whose only entry is of type url and points at a local port.
        Playlist web = new Playlist.PlaylistExpander(context).expand(new String[]{"http://127.0.0.1:9/a.mp3"},
                new String[]{""}, new String[]{""}, new String[]{"url"}).build();
        // ShadowMediaPlayer throws this exception when that data source is set, so opening the
        // track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/a.mp3"), new IOException("unreachable"));
        service.setPlaylist(web);
        send(service.getPlayAction(), 0);
        List<String> seen = events();
        // Only the last event is checked: it must be the error broadcast with this message.
        assertEquals("ERROR Unable to play this track", seen.get(seen.size() - 1));
        assertTrue(service.isStopped());
    }

    /**
     * A play intent naming another playlist id is expected to make the service start the load
     * intent it carries as a PendingIntent. The manager is then run by hand, and track 1 of the
     * loaded list should play.
     */
    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItThroughItsManagerAndPlaysIt() throws Exception {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context).loadFromResources(context,
                R.array.Audio554352_track_files, R.array.Audio554352_track_titles,
                R.array.Audio554352_track_descriptions, R.array.Audio554352_track_types);
        // The id saved in the file equals the PLAYLIST_ID extra below, so the loaded playlist is
        // the one the play intent asked for.
        pe.id = "Audio554352/playlist_5";
        new Playlist.PlaylistLoader(pe.build()).save(context, "Audio554352_playlist.json");
        Intent load = Audio554352_PlaylistManager.createLoadIntent(context, "Audio554352_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio554352/playlist_5")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        android.app.PendingIntent.getService(context, 1, load, android.app.PendingIntent.FLAG_IMMUTABLE));
        // Started without idling the looper; the next lines check that the service sent the load
        // intent on.
        controller.withIntent(play).startCommand(0, 1);
        Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // Robolectric only records started services, so the manager is created and run directly,
        // and idling afterwards lets its broadcast reach the service.
        Audio554352_PlaylistManager manager = Robolectric.buildIntentService(Audio554352_PlaylistManager.class, started).create().get();
        manager.onHandleIntent(started);
        ShadowLooper.idleMainLooper();
        assertEquals("Audio554352/playlist_5", service.getPlaylist().id);
        // Sound 2 is the title expected at index 1 of the Audio554352 resources, so this shows
        // that the requested index carried over to the new playlist.
        assertEquals("Sound 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
