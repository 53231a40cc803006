/*
 * Robolectric tests that drive the audio pages the way a user would, opening each page from
 * MainActivity's list, tapping rows, buttons, context menus and options menus. A local HttpServer
 * serves a comma-separated status page and fixed-size audio files, and the tests point their saved
 * playlists at it. Each test follows the same pattern: a user action, then host.runStarted(), then
 * assertions on the page's views and on the AudioService or AudioCacheService obtained from
 * host.service. setUp makes AsyncTasks run inline and resets the LocalBroadcastManager singleton,
 * and tearDown clears the static cache, so tests do not share state. The fields statusCode and
 * statusFetches let a test change the status page's reply and count how often it was asked for.
 */
package com.mivorio.dev842139.app997318;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 to J10 driven through the audio pages as a user drives them, the services handed over by PageHost. */
@RunWith(RobolectricTestRunner.class)
public class AudioPagesTest {
    /**
     * Used for file paths, system services, app-op modes and permission grants throughout the
     * tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PageHost host;
    private HttpServer server;
    private String base;
    /**
     * Read by the server's handler thread and written by the test thread, so it is volatile to
     * make a switch to 404 visible to the next request.
     */
    private volatile int statusCode = 200;
    /**
     * Counts requests for /7.html from the server thread; j7 asserts on it to show that a failed
     * status page is not fetched a second time.
     */
    private final AtomicInteger statusFetches = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Runs every AsyncTask on the calling thread, so a task the pages start has finished when
        // the call returns; j7 later swaps in a no-op executor to keep tasks pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the singleton so that LocalBroadcastManager.getInstance builds a fresh one, and
        // receivers registered in an earlier test receive nothing here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Storage starts mounted; shareLabelsAndErrorToasts unmounts it to reach the no-storage
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new PageHost();
        // Port 0 makes the system pick a free port, which the test reads back when it builds base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // As j7's expected dialog text shows, the fields give 12 listeners, 40 peak, 100 max, 9
        // unique, 128 kbps and the song "Artist - Song".
        server.createContext("/7.html", exchange -> {
            statusFetches.incrementAndGet();
            byte[] body = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes("UTF-8");
            // The body is sent whatever the status, so a 404 still carries the same text; the page
            // has to judge by the code.
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Any path under /music/ gets 3000 zero bytes as audio/mpeg, and j10 checks that a
        // downloaded file is exactly this long.
        server.createContext("/music/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3000]);
            }
        });
        server.start();
        // Built from the bound port so the playlist URLs and the expected share texts match the
        // server actually running.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Statics outlive the test instance, so the cache kept under this name is set to null to
        // keep one test's downloads out of the next.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Opens the page from the launcher, as a user taps it there. */
    private <T extends Activity> ActivityController<T> open(Class<T> page) throws Exception {
        // A fresh launcher is built for each call; setup() takes it through create, start and
        // resume so its list is populated.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page must be listed in MainActivity.PAGES under its simple class name, because the
        // click position comes from that array.
        int position = Arrays.asList(MainActivity.PAGES).indexOf(page.getSimpleName());
        launcher.getListView().performItemClick(null, position, position);
        // The intent the launcher fired is used to build the page, so whatever the launcher put in
        // it reaches the page just as it would on a device.
        ActivityController<T> controller = Robolectric.buildActivity(page, shadowOf(launcher).getNextStartedActivity()).setup();
        // Called after every lifecycle change so the caller asserts on the state that follows it,
        // not on one still in progress.
        host.runStarted();
        return controller;
    }

    private void close(ActivityController<?> page) throws Exception {
        // Tears the page down in the framework's order; the following runStarted lets its teardown
        // finish before a test reopens the page, which j10's rebind checks rely on.
        page.pause().stop().destroy();
        host.runStarted();
    }

    /** Live Radio's saved playlist: a stream whose status page is served here, an asset, two served files. */
    private void saveLiveRadioPlaylist() throws Exception {
        // String.format fills the seven placeholders in order: url, title, description, type,
        // album, artist, year.
        String item = "{\"url\":\"%s\",\"title\":\"%s\",\"description\":\"%s\",\"type\":\"%s\",\"album\":\"%s\",\"artist\":\"%s\",\"year\":\"%s\"}";
        // Four items at fixed positions the tests use: 0 the stream, 1 the asset, 2 a.mp3 with
        // album, artist and year, 3 b.mp3 with an empty title, which makes its share text just the
        // URL.
        String json = "{\"id\":\"Audio554344/playlist_2\",\"folder\":\"audio\",\"items\":["
                + String.format(item, base + "/;stream", "Radio One", "Live", "STREAM", "", "", "") + ","
                + String.format(item, "track1.wav", "Station One", "An asset", "ASSET", "", "", "") + ","
                + String.format(item, base + "/music/a.mp3", "Song A", "", "URL", "Album", "Band", "1999") + ","
                + String.format(item, base + "/music/b.mp3", "", "", "URL", "", "", "") + "]}";
        // Written before the page is opened, so Audio554344 finds this file instead of building
        // its default playlist.
        Files.write(app.getFileStreamPath("Audio554344_playlist.json").toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Counts only laid-out children, not the adapter's whole list; the three- and four-item
     * playlists here fit on screen.
     */
    private static List<String> rows(Activity page) {
        RecyclerView list = page.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static View row(Activity page, int position) {
        RecyclerView list = page.findViewById(R.id.recycler);
        // Scrolls and then idles the main looper so layout places the row; without layout
        // findViewByPosition would return null.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * GONE and INVISIBLE both count as not shown, which is how the blinking time is observed.
     */
    private static boolean shown(Activity page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the track's row and taps the entry of its context menu; returns the entries offered. */
    private static List<String> contextMenu(Activity page, int position, String entry) {
        // The long press opens an AlertDialog list, taken here as the latest dialog shown.
        row(page, position).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            entries.add(list.getAdapter().getItem(i).toString());
        int index = entries.indexOf(entry);
        // A null entry only collects the offered entries without tapping one, so a test can
        // inspect the menu and leave it.
        if (entry != null)
            list.performItemClick(list.getChildAt(index), index, index);
        return entries;
    }

    private static Menu optionsMenu(Activity page) {
        // onPrepareOptionsMenu is called by hand so checked and visible states reflect the page's
        // state at this moment.
        Menu menu = shadowOf(page).getOptionsMenu();
        page.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void tapMenu(Activity page, int id) {
        page.onOptionsItemSelected(optionsMenu(page).findItem(id));
    }

    private static String sharedText(Activity page) {
        // getNextStartedActivity consumes the started intent, so each call reads the next share in
        // turn.
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The first open, with no saved file, builds three stations and saves them; refresh expands
     * the item's action view until the work started is run.
     */
    @Test
    public void j5PlaylistExpandsSavesLoadsAndRefreshes() throws Exception {
        ActivityController<Audio554344> radio = open(Audio554344.class);
        File saved = app.getFileStreamPath("Audio554344_playlist.json");
        assertEquals(Arrays.asList("Station One", "Station Two", "Station Three"), rows(radio.get()));
        assertTrue(saved.exists());

        MenuItem refresh = optionsMenu(radio.get()).findItem(R.id.refresh);
        radio.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runStarted();
        assertFalse(refresh.isActionViewExpanded());
        close(radio);

        // A fresh saved playlist is loaded as it is; a stale one is expanded anew
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // The file is only minutes old, so the page loads it as it is and shows "Saved Station";
        // after its date is moved two days back it is rebuilt from scratch.
        Files.write(saved.toPath(), json.replace("Station Two", "Saved Station").getBytes("UTF-8"));
        radio = open(Audio554344.class);
        assertEquals(Arrays.asList("Station One", "Saved Station", "Station Three"), rows(radio.get()));
        close(radio);
        // setLastModified returns false if the date could not be set, so the stale case is
        // asserted to be really in place.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));
        radio = open(Audio554344.class);
        assertEquals(Arrays.asList("Station One", "Station Two", "Station Three"), rows(radio.get()));
    }

    @Test
    public void j5ReloadAndRefreshKeepThePlayingTrack() throws Exception {
        ActivityController<Audio554344> controller = open(Audio554344.class);
        AudioService service = host.service(AudioService.class);
        // Plays row 1, Station Two; its index must survive both closing and reopening the page and
        // a refresh, and Next from it must reach Station Three.
        row(controller.get(), 1).performClick();
        host.runStarted();
        close(controller);
        Audio554344 radio = open(Audio554344.class).get();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        tapMenu(radio, R.id.refresh);
        host.runStarted();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        radio.findViewById(R.id.next).performClick();
        host.runStarted();
        assertEquals("Station Three", service.getNowPlayingText());
    }

    @Test
    public void j6PlaybackFromTheControlsAndTheServiceBroadcasts() throws Exception {
        Audio554351 music = open(Audio554351.class).get();
        AudioService service = host.service(AudioService.class);
        assertEquals(Arrays.asList("Song 1", "Song 2", "Song 3"), rows(music));
        assertEquals("No track", text(music, R.id.track_title));

        row(music, 1).performClick();
        host.runStarted();
        assertTrue(service.isPlaying());
        assertEquals("Song 2", service.getNowPlayingText());
        assertEquals(Arrays.asList("Song 2", "0:30"), Arrays.asList(text(music, R.id.track_title), text(music, R.id.time_total)));
        assertTrue(shown(music, R.id.pause));
        assertFalse(shown(music, R.id.play));

        music.findViewById(R.id.pause).performClick();
        host.runStarted();
        assertTrue(service.isPaused());
        assertTrue(shown(music, R.id.play));
        // Half a second of main-looper time lets the paused page's blink hide the current time.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse("the time blinks while paused", shown(music, R.id.time_current));
        music.findViewById(R.id.play).performClick();
        host.runStarted();
        assertTrue(service.isPlaying());
        assertTrue(shown(music, R.id.time_current));

        music.findViewById(R.id.next).performClick();
        host.runStarted();
        assertEquals("Song 3", text(music, R.id.track_title));
        music.findViewById(R.id.prev).performClick();
        host.runStarted();
        assertEquals("Song 2", service.getCurrentItem().title);

        SeekBar seekBar = music.findViewById(R.id.seekbar);
        // Simulates a user drag to 10000 ms (fromUser true); the service seeks there and the label
        // shows 0:10.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(10000, service.getCurrentPosition());
        assertEquals("0:10", text(music, R.id.time_current));

        // The service pauses by itself (audio focus lost): the page follows
        service.onFocusLost(false);
        // onFocusLost(false) paused the service without any tap; idling delivers that to the page,
        // which then shows Play again.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(music, R.id.play));
        // On the paused current track the menu offers Play, Stop and Clear progress; Play must
        // resume at 10000 ms or later, not restart.
        assertTrue(contextMenu(music, 1, "Play").containsAll(Arrays.asList("Stop", "Clear progress")));
        host.runStarted();
        assertTrue("resumed where it was", service.isPlaying() && service.getCurrentPosition() >= 10000);
        contextMenu(music, 1, "Pause");
        host.runStarted();
        assertTrue(service.isPaused());

        // Stop resets the title to "No track" and the current time to 0:00.
        tapMenu(music, R.id.stop);
        host.runStarted();
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("No track", "0:00"), Arrays.asList(text(music, R.id.track_title), text(music, R.id.time_current)));
    }

    @Test
    public void j6PlayOnAnotherPageStartsItsTrackNotThePausedOne() throws Exception {
        Audio554351 music = open(Audio554351.class).get();
        AudioService service = host.service(AudioService.class);
        row(music, 1).performClick();
        host.runStarted();
        // Song 2 plays for five seconds and is paused; tapping row 1 on Audio554352 must start
        // Sound 2 from the beginning, so its position stays below 5000.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        music.findViewById(R.id.pause).performClick();
        host.runStarted();
        Audio554352 sounds = open(Audio554352.class).get();
        row(sounds, 1).performClick();
        host.runStarted();
        assertEquals(Arrays.asList("Sound 2", "Sound 2"), Arrays.asList(service.getNowPlayingText(), text(sounds, R.id.track_title)));
        assertTrue(service.getCurrentPosition() < 5000);
    }

    private static Dialog trackInfo(Activity page, int position) {
        contextMenu(page, position, "Track info");
        ShadowLooper.idleMainLooper();
        // The track info dialog appears only once the looper has been idled after the menu tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Cancels the dialog; Robolectric prepares a managed dialog only when it makes it, so it is removed. */
    private static void cancel(Activity page, Dialog dialog) {
        dialog.cancel();
        // Id 2 is the track info dialog, the same one j7 removes after pressing OK.
        page.removeDialog(2);
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert that a part of the dialog is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void j7TrackInfoOfAStreamAndAnAssetAndItsFailureToast() throws Exception {
        saveLiveRadioPlaylist();
        Audio554344 radio = open(Audio554344.class).get();
        Dialog info = trackInfo(radio, 0);
        // The item's title and the song from the status page are joined with a blank line.
        assertEquals("Radio One\n\nArtist - Song", field(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                field(info, R.id.shoutcast_text));
        // The stream's artist is empty, so its field is hidden; the description "Live" is shown.
        assertEquals(Arrays.asList(null, "Live"), Arrays.asList(field(info, R.id.artist_text), field(info, R.id.description_text)));
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(info.isShowing());
        radio.removeDialog(2);

        // No status page: the stream's info without a status, and it is not asked for again
        statusCode = 404;
        // Worked count: the first dialog fetched the page once, this one fetches it once and gets
        // 404, and the third one does not ask, leaving 2 fetches.
        info = trackInfo(radio, 0);
        assertEquals(Arrays.asList("Radio One", null), Arrays.asList(field(info, R.id.title_text), field(info, R.id.shoutcast_text)));
        cancel(radio, info);
        info = trackInfo(radio, 0);
        assertEquals("Radio One", field(info, R.id.title_text));
        assertEquals(2, statusFetches.get());

        // The progress dialog made again (as the framework restores it) with no track pending: the failure toast
        radio.onPrepareDialog(3, radio.onCreateDialog(3));
        // Dialog id 3 was created and prepared above with no track pending, and idling then shows
        // the failure toast.
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        Audio554351 music = open(Audio554351.class).get();
        // Metadata is keyed by "asset at <offset>", so the page's own openFd of the same asset
        // resolves to the same DataSource registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);   // each openFd has its own descriptor
        AssetFileDescriptor afd = app.getAssets().openFd("audio/track1.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // Only the artist comes from the metadata; the description comes from the playlist, and
        // the hidden stream status reads as null.
        ShadowMediaMetadataRetriever.addMetadata(asset, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        info = trackInfo(music, 0);
        assertEquals(Arrays.asList("Song 1", "Asset artist", null, "A short silent track"), Arrays.asList(field(info, R.id.title_text),
                field(info, R.id.artist_text), field(info, R.id.shoutcast_text), field(info, R.id.description_text)));

        // The page made again while an asset's info is read: the framework restores the progress dialog before the playlist loads
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With the no-op executor, no AsyncTask runs, so the asset's info read started by
        // trackInfo stays pending across recreate.
        ActivityController<Audio554344> again = open(Audio554344.class);
        trackInfo(again.get(), 1);
        radio = again.recreate().get();
        // The restored progress dialog is prepared before the playlist has loaded; the page must
        // still show its playlist afterwards, with Station One in row 1.
        radio.onPrepareDialog(3, radio.onCreateDialog(3));
        host.runStarted();
        assertEquals("Station One", rows(radio).get(1));
    }

    @Test
    public void j8ShareOfWhatIsPlayingAndOfATrack() throws Exception {
        Audio554352 sounds = open(Audio554352.class).get();
        // With nothing playing, the share names the first track; after Sound 2 plays it names
        // Sound 2, while the context menu shares the row pressed, whatever is playing.
        tapMenu(sounds, R.id.share);
        assertEquals("Listening to Sound 1", sharedText(sounds));
        row(sounds, 1).performClick();
        host.runStarted();
        tapMenu(sounds, R.id.share);
        assertEquals("Listening to Sound 2", sharedText(sounds));
        contextMenu(sounds, 0, "Share");
        assertEquals("Listening to Sound 1", sharedText(sounds));
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app; MODE_DEFAULT leaves "Modify system
        // settings" not granted in j9, and MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void j9RingtoneNotificationAndAlarmThroughThePermissions() throws Exception {
        Audio554351 music = open(Audio554351.class).get();
        writeSettings(AppOpsManager.MODE_DEFAULT);   // "Modify system settings" is not allowed yet
        contextMenu(music, 0, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), field(ask, android.R.id.message));
        // The request dialog's positive button opens ACTION_MANAGE_WRITE_SETTINGS for a result.
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(music).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The mode is allowed before the result is delivered, so the page sees the permission when
        // it handles the result and goes on to ask for storage.
        shadowOf(music).receiveResult(settings, Activity.RESULT_OK, null);
        // Only external storage is asked for at this point; the settings permission was handled
        // through the system screen.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(music).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        music.onRequestPermissionsResult(shadowOf(music).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone is set only after both permissions are held and this runStarted, so the
        // default ringtone URI is no longer null.
        host.runStarted();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both permissions are now held, so these two requests go through without a dialog, and
        // one runStarted handles both.
        contextMenu(music, 1, "Set as notification sound");
        contextMenu(music, 2, "Set as alarm sound");
        host.runStarted();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void j10DownloadSuspendRemoveAndClearProgressOnTheBoundCache() throws Exception {
        saveLiveRadioPlaylist();
        ActivityController<Audio554344> controller = open(Audio554344.class);
        Audio554344 radio = controller.get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String a = base + "/music/a.mp3", b = base + "/music/b.mp3";
        // Row 2 (a.mp3) offers the cache entries and its download is tapped; row 0, the stream,
        // offers no Download.
        assertTrue(contextMenu(radio, 2, "Download").containsAll(Arrays.asList("Download and play", "Suspend download",
                "Remove from cache", "Clear progress")));
        // Opening the stream's menu without tapping leaves a.mp3's download to run in the
        // following runStarted.
        assertFalse(contextMenu(radio, 0, null).contains("Download"));
        host.runStarted();
        File fileA = new File(cache.getFilePath(a));
        assertTrue(cache.hasCachedFile(a));
        // The cached file has the 3000 bytes the server sends.
        assertEquals(3000, fileA.length());

        // b.mp3's download is suspended before runStarted, so it ends CANCELLED and leaves no file
        // on disk.
        contextMenu(radio, 3, "Download");
        contextMenu(radio, 3, "Suspend download");
        host.runStarted();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(b).state);
        assertFalse(new File(cache.getFilePath(b)).exists());

        // Progress set to 5000 and then cleared through the menu reads back as 0.
        cache.updateProgress(a, 5000);
        contextMenu(radio, 2, "Clear progress");
        assertEquals(0, cache.getCacheItem(a).progress);

        // The page reconciles the cache when it binds again: a file that is gone is no longer downloaded
        close(controller);
        // Reopening with the file in place keeps a.mp3 cached; after the file is deleted, the next
        // bind marks it as not cached.
        controller = open(Audio554344.class);
        assertTrue(cache.hasCachedFile(a));
        assertTrue(fileA.delete());
        close(controller);
        radio = open(Audio554344.class).get();
        assertFalse(cache.hasCachedFile(a));

        contextMenu(radio, 2, "Download");
        host.runStarted();
        // Removing from the cache deletes the file as well as the entry; idling the main looper is
        // enough for this, with no runStarted.
        contextMenu(radio, 2, "Remove from cache");
        ShadowLooper.idleMainLooper();
        assertFalse(cache.hasCachedFile(a));
        assertFalse(fileA.exists());
    }

    @Test
    public void j10ADownloadedTrackPlaysFromItsFileAnotherFromItsUrl() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every DataSource the player is given; add always returns true, so each source
        // gets a 30000 ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> played.add(source) ? new ShadowMediaPlayer.MediaInfo(30000, 0) : null);
        saveLiveRadioPlaylist();
        Audio554344 radio = open(Audio554344.class).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String b = base + "/music/b.mp3";
        contextMenu(radio, 3, "Download and play");
        host.runStarted();
        assertTrue(cache.hasCachedFile(b));
        assertEquals(b, host.service(AudioService.class).getCurrentItem().url);
        // The downloaded b.mp3 must play from its cache file, while a.mp3, never downloaded, plays
        // from its URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(b)), played.get(played.size() - 1));
        row(radio, 2).performClick();
        host.runStarted();
        assertEquals(DataSource.toDataSource(base + "/music/a.mp3"), played.get(played.size() - 1));
    }

    @Test
    public void modesCycleFromTheButtonsAndTheMenuAndAreKept() throws Exception {
        ActivityController<Audio554352> controller = open(Audio554352.class);
        Audio554352 sounds = controller.get();
        row(sounds, 0).performClick();
        host.runStarted();
        AudioService service = host.service(AudioService.class);
        List<String> toasts = new ArrayList<>();
        // Three repeat taps cycle OFF to ONE_TRACK to ALL_TRACKS to OFF, and two shuffle taps turn
        // shuffle on and off; each tap's toast is collected.
        for (int id : new int[] {R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_shuffle, R.id.indicator_shuffle}) {
            sounds.findViewById(id).performClick();
            toasts.add(ShadowToast.getTextOfLatestToast());
            if (toasts.size() == 2)
                assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            if (toasts.size() == 4)
                assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        }
        assertEquals(Arrays.asList("Repeating the current song", "Repeating all songs", "Repeat is off", "Shuffle is on", "Shuffle is off"), toasts);
        assertEquals(Arrays.asList(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL), Arrays.asList(service.getRepeatMode(), service.getShuffleMode()));

        // The menu sets the modes directly instead of stepping through the cycle.
        tapMenu(sounds, R.id.repeat_mode_single);
        tapMenu(sounds, R.id.shuffle_mode_on);
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE), Arrays.asList(service.getRepeatMode(), service.getShuffleMode()));
        // Kept: the page opened anew shows them checked, and its next tap goes on from them
        close(controller);
        sounds = open(Audio554352.class).get();
        Menu menu = optionsMenu(sounds);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked() && menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The next tap goes on from the kept ONE_TRACK to ALL_TRACKS, hence "Repeating all songs".
        sounds.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLabelsAndErrorToasts() throws Exception {
        saveLiveRadioPlaylist();
        // Built directly and tapped before any runStarted, so Next runs before the playlist has
        // loaded and gives "There is no playlist".
        Audio554344 radio = Robolectric.buildActivity(Audio554344.class).setup().get();
        radio.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        host.runStarted();
        tapMenu(radio, R.id.share);
        // A track's share text is its title, any album, artist and year in parentheses, then the
        // URL; an empty title leaves only the URL.
        assertEquals("Listening to Radio One " + base + "/;stream", sharedText(radio));
        contextMenu(radio, 2, "Share");
        assertEquals("Listening to Song A (Album, Band, 1999) " + base + "/music/a.mp3", sharedText(radio));
        contextMenu(radio, 3, "Share");
        assertEquals("Listening to " + base + "/music/b.mp3", sharedText(radio));
        tapMenu(radio, R.id.goto_current_track);
        // Nothing has been played, so going to the current track gives a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(radio, 0, "Set as notification sound");
        // The stream is refused by type before any storage check; the asset is refused once
        // storage is unmounted, and the alarm URI stays null.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(radio, 1, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        host.runStarted();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Without a phone no ringtone is offered
        assertTrue(contextMenu(radio, 1, null).contains("Set as ringtone"));
        // With PHONE_TYPE_NONE, the ringtone entry is no longer offered in the context menu.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(radio, 1, null).contains("Set as ringtone"));
    }
}
