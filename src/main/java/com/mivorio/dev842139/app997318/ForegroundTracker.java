package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.content.Intent;

/** Receives the application's moves between foreground and background. */
final class ForegroundTracker {
    private ForegroundTracker() {}

    static void onForeground() {
    }

    /** Asks the audio cache to save its map if it changed. */
    static void onBackground(Context context) {
        Intent intent = new Intent("com.mivorio.dev842139.app997318.AudioCache.action.SAVE_CACHE", null,
                context, AudioCacheService.class);
        intent.putExtra("com.mivorio.dev842139.app997318.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }
}
