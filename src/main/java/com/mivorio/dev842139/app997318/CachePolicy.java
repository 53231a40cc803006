package com.mivorio.dev842139.app997318;

/** The app's audio cache settings: downloads are kept, and queued downloads resume when a page syncs its playlist. */
final class CachePolicy
{
    private CachePolicy() {}

    static boolean isCacheEnabled()
    {
        return true;
    }

    static boolean isAutoDownloadEnabled()
    {
        return true;
    }
}
