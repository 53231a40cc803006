package com.mivorio.dev842139.app997318;

import android.content.Context;

/** Finds the app's name for the pages. */
public final class AppNameResolver {
    private AppNameResolver() {}

    /** The string resource of the app's name (the manifest's label). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
