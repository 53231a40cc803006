/*
 * Walks the app through a launch under Robolectric, each step driven by a system property and
 * skipped when that property is empty or unset. The activity built for the chosen page replaces
 * the launcher as the one that is tapped, read and drawn. PageHost.runStarted runs after the page
 * starts and again after the tap, and only when a page was opened. The screen is read last, once
 * the main looper has run for two seconds.
 */
package com.mivorio.dev842139.app997318;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here (see README): the launcher, then the page named by
 * -Dpage (tapped in the launcher), then a tap on the view whose text or id name is -Dtap. Prints the
 * texts that the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageHost host = null;
        String page = System.getProperty("page");
        if (page != null && !page.isEmpty()) {
            ListView list = activity.findViewById(android.R.id.list);
            // The name must match an entry of PAGES exactly; its index serves as both the clicked
            // position and the item id, so "Website" at index 6 clicks row 6.
            int position = java.util.Arrays.asList(MainActivity.PAGES).indexOf(page);
            list.performItemClick(null, position, position);
            // Robolectric does not launch an activity on a click; the shadow only records the
            // intent, and the activity is built by hand from it below.
            Intent started = shadowOf(activity).getNextStartedActivity();
            host = new PageHost();
            activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            host.runStarted();
        }
        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            View target = find(activity.getWindow().getDecorView(), tap);
            System.out.println(target == null ? "No view shows " + tap : "Tapped " + tap);
            if (target != null) {
                // The climb stops at the first clickable view, or at the decor view, whose parent
                // is not a View.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent(); // a playlist row's title: the row takes the tap
                }
                target.performClick();
            }
            if (host != null) {
                host.runStarted();
            }
        }
        // Runs the main looper's tasks that fall due within the next two seconds of its clock, so
        // posted and delayed work shows before the screen is read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "):");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The window gets an exact 480 by 800 layout to match the bitmap; the target directory
        // must already exist for the file to open.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Prints depth first; a view that is not VISIBLE hides its whole subtree, visible children
     * included. Buttons print too, being TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Searches depth first, parent before children, and the first match wins: exact text, or the
     * resource entry name of its id; getId() > 0 skips views with no id.
     */
    private static View find(View view, String name) {
        if ((view instanceof TextView && name.contentEquals(((TextView) view).getText()))
                || (view.getId() > 0 && name.equals(view.getResources().getResourceEntryName(view.getId())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
