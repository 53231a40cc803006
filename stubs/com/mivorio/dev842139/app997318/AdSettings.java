package com.mivorio.dev842139.app997318;

/** Stand-in for the ad service's settings: it is not part of this build, so no ads are set up. */
public final class AdSettings {
    private AdSettings() {}

    public static final class AdState {
        public static int current = 0;
    }

    public static final class Placement {
        public static int type = 0;
    }
}
