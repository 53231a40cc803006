package com.mivorio.dev842139.app997318;

/** Start-up hook run once when the application is created; this build has nothing to prepare there. */
final class AppStartup {
    private AppStartup() {}

    static void initialize() {
    }
}
