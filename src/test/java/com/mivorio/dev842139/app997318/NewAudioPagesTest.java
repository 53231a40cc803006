/*
 * Opens three audio pages from the launcher under Robolectric and takes each through the same path
 * in drive. The launcher's list click starts the page, and PageHost stands in for the services it
 * binds and starts. The refresh menu item makes the page's manager expand and save its playlist, a
 * tapped row plays that track, and the track-info context item opens a dialog. Each test then
 * checks that the page's adapter shows the very item held by that page's manager.
 */
package com.mivorio.dev842139.app997318;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The pages Audio554342, Audio554343 and Audio554348, each through its own manager and track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class NewAudioPagesTest {
    /**
     * Created anew in each drive call, before the page is built, so the page's bindService calls
     * find their services.
     */
    private PageHost host;

    /** Opens the page from the launcher, refreshes it through its manager, plays a track and shows its info. */
    private Activity drive(String name, boolean expandable, int tracks, int track, String title, String infoLine) throws Exception {
        // AsyncTasks run on the calling thread, so work a page hands to one is done before the
        // next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list position is the page's index in MainActivity.PAGES, passed as both position and
        // id.
        int position = Arrays.asList(MainActivity.PAGES).indexOf(name);
        launcher.getListView().performItemClick(null, position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        host = new PageHost();
        Activity page = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
        // Delivers what the page started on opening, such as its manager's load, together with the
        // resulting broadcasts.
        host.runStarted();
        RecyclerView list = page.findViewById(R.id.recycler);
        assertEquals(tracks, list.getAdapter().getItemCount());

        File saved = new File(page.getFilesDir(), name + "_playlist.json");
        assertEquals(expandable, saved.exists()); // an expandable page loads, expands and saves on opening
        // Deleted so that the file reappearing after refresh shows the refresh saved it.
        saved.delete();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runStarted(); // EXPAND, then its broadcast to the page
        assertTrue(saved.exists());

        list.getChildAt(track).performClick();
        host.runStarted();
        // One second of play passes, so the current-time view should read 0:01 against the
        // 30-second tracks PageHost supplies.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(title, ((TextView) page.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:01", ((TextView) page.findViewById(R.id.time_current)).getText().toString());

        // The page is expected to treat a context item with group 6 and the row's position as its
        // id as the track-info entry.
        RoboMenuItem info = new RoboMenuItem(track);
        info.setGroupId(6);
        page.onContextItemSelected(info);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Heading and text are joined as "heading: text", e.g. "URL: track2.wav" for the morning
        // show's second track.
        assertEquals(infoLine, ((TextView) dialog.findViewById(R.id.description_heading)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.description_text)).getText());
        return page;
    }

    @Test
    public void morningShowsPage() throws Exception {
        // Audio554342 is expandable, so its file exists right after opening, and its info line
        // shows the track's URL instead of a description.
        Audio554342 page = (Audio554342) drive("Audio554342", true, 2, 1, "Morning Show 2", "URL: track2.wav");
        assertSame(Audio554342_PlaylistManager.getLoadedPlaylist().getItem(1), adapterItem(page, 1));
        assertTrue(page.showingTrackInfo);
        assertEquals("", page.genre);
    }

    @Test
    public void interviewsPage() throws Exception {
        Audio554343 page = (Audio554343) drive("Audio554343", false, 2, 0, "Interview 1", "Description: A short silent track");
        assertSame(Audio554343_PlaylistManager.getCurrentPlaylist().getItem(0), adapterItem(page, 0));
        assertTrue(page.showingInfo);
    }

    @Test
    public void podcastsPage() throws Exception {
        Audio554348 page = (Audio554348) drive("Audio554348", false, 3, 2, "Podcast Episode 3", "Description: A short silent track");
        assertSame(Audio554348_PlaylistManager.getLoadedPlaylist().getItem(2), adapterItem(page, 2));
        assertTrue(page.showingTrackInfo);
    }

    /**
     * Reads the item from the page's PlaylistAdapter so tests can compare it by identity with the
     * manager's playlist item.
     */
    private static Object adapterItem(Activity page, int position) {
        return ((PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }
}
