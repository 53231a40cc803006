/*
 * Two Robolectric checks of start-up and navigation. The first runs under an application that
 * clears the rate library's static instance before the app's own onCreate, reads what the library
 * stored, then clicks a launcher row. The second builds a page directly and presses its up button.
 */
package com.mivorio.dev842139.app997318;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The app as it starts in a new process: the rate library's process-wide instance is made anew. */
    public static class NewProcessApplication extends MivorioApplication {
        @Override
        public void onCreate() {
            try {
                // A missing field becomes an AssertionError, so the test stops at start-up instead
                // of running on the old instance.
                Field singleton = AppRate.class.getDeclaredField("singleton");
                singleton.setAccessible(true);
                singleton.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Cleared before super.onCreate, so the app's start-up works on the new instance.
            super.onCreate();
        }
    }

    @Test
    @Config(application = NewProcessApplication.class)
    public void appCountsItsLaunchAndLauncherOpensTheTappedPage() {
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0);
        // A launch count of 1 and a set install date show that this start was counted as the
        // first.
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertTrue(rate.getLong("android_rate_install_date", 0) > 0);

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(MainActivity.PAGES.length, list.getAdapter().getCount());
        assertEquals("Website", list.getAdapter().getItem(6));

        // Position 6 serves as both the row and its id; the shadow records the started intent
        // rather than launching it.
        list.performItemClick(null, 6, 6);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(getClass().getPackage().getName() + ".Website754048", started.getComponent().getClassName());
    }

    @Test
    public void pageShowsItsTitleAndGoesUpToTheLauncher() {
        Website754048 page = Robolectric.buildActivity(Website754048.class).setup().get();
        assertEquals("Website", page.getSupportActionBar().getTitle());
        // android.R.id.home is the up button's item id; handling it both starts MainActivity and
        // finishes the page.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
