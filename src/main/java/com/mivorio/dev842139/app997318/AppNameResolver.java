package com.mivorio.dev842139.app997318;

import android.content.Context;

/** Finds the app's name for the pages. */
public final class AppNameResolver {
    private AppNameResolver() {}

    /** The string resource of the app's name (the manifest's label). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: the string resource given, or the app's label when there is none. */
    public static String getAppName(Context context, int resId) {
        return resId > 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
