package com.mivorio.dev842139.app997318;

/** Stand-in for the analytics service: it is not part of this build, so nothing is sent. */
public final class AppAnalytics {
    private AppAnalytics() {}

    public static void initialize() {
    }
}
