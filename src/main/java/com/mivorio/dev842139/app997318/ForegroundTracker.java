package com.mivorio.dev842139.app997318;

import android.content.Context;

/** Receives the application's moves between foreground and background. */
final class ForegroundTracker {
    private ForegroundTracker() {}

    static void onForeground() {
    }

    static void onBackground(Context context) {
    }
}
