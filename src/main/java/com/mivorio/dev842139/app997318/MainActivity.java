/*
 * Builds the launcher list from the page names in PAGES, taking each title from the string
 * resource named after the page plus "_activity_title". A tap starts the activity class of that
 * name in the app's package. Adapter positions follow PAGES, so its order ties titles to targets.
 */
package com.mivorio.dev842139.app997318;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the pages by title and opens the one tapped. */
public class MainActivity extends ListActivity {
    static final String[] PAGES = { "Audio554342", "Audio554343", "Audio554344", "Audio554348",
            "Audio554351", "Audio554352", "Website754048", "Facebook68991" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[PAGES.length];
        for (int i = 0; i < PAGES.length; i++) {
            // getIdentifier returns 0 when no such resource exists, and getString then throws, so
            // every page needs its title string.
            titles[i] = getString(getResources().getIdentifier(PAGES[i] + "_activity_title", "string", getPackageName()));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // For example, "Audio554342" resolves to the class Audio554342 under the package name that
        // getPackageName returns.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + PAGES[position]));
    }
}
