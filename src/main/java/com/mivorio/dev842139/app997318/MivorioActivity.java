package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of every page: content view, toolbar, options menu, Up navigation and the delayed ad load. */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * One second, in milliseconds, between the page's creation and its ad load.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Built with no Looper argument, so it posts to the thread that creates the page, and the ad
     * load runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, because a subclass may put its toolbar
        // in that layout.
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            }
            // The Up arrow shows only when the page has a parent; onOptionsItemSelected acts on
            // home only in that same case.
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // Removed again in onDestroy, so a page closed within the delay never loads ads.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** Hands the toolbar's colours on once the page's onCreate has set up the views that it colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 means the theme has no such colour, so an opaque white, whose int is also -1, reads
        // as missing too.
        int backgroundColor = ThemeUtils.getColor(this, R.attr.colorPrimary, -1);
        int backgroundColorSecondary = ThemeUtils.getColor(this, R.attr.colorPrimaryDark, -1);
        // Window.setStatusBarColor exists only from Lollipop (API 21) on.
        if (getHandleCustomWindowColor() && backgroundColorSecondary != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(backgroundColorSecondary);
        }
        // The text colour is always -1 here.
        onToolbarSwatchReady(backgroundColor, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the page's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Hands the toolbar's colour to the page (-1 where the theme has none), and the colour drawn over it:
     * -1, for the toolbar theme's text colour, which the pages look up. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the parent pages; Up opens the first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the page colours the status bar with the toolbar's secondary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail page goes Up by closing itself, back to the page that opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Called once, a moment after the page is created, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // With hideMenu set, this returns false and the page shows no menu.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                // CLEAR_TOP brings back a parent already in the task and drops the pages above it,
                // rather than stacking a new parent.
                Intent intent = new Intent(this, ReachabilityChecker.parentClass(this));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Runs in both cases: a detail page goes Up just by closing.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a page's parent can be reached: in the given style, the first parent class stands in this app. */
    public static class ReachabilityChecker {
        public boolean isReachable(Context context, String style) {
            // Only the exact style "material" counts.
            return "material".equals(style) && context instanceof MivorioActivity
                    && parentClass((MivorioActivity) context) != null;
        }

        static Class<?> parentClass(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            try {
                // Only the first name is used; with no names, or a class that can't be loaded, the
                // parent is null.
                return names != null && names.length > 0 ? Class.forName(names[0]) : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
