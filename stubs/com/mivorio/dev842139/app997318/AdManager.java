package com.mivorio.dev842139.app997318;

/** Stand-in for the ad service: it is not part of this build, so no ad is loaded or shown. */
public final class AdManager {
    private AdManager() {}

    /** Would load the page's ads (the web pages pass their own flag). */
    public static void loadAds(boolean flag) {
    }
}
