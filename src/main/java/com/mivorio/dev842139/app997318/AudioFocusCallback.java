package com.mivorio.dev842139.app997318;

/**
 * An interface to get callbacks from an {@link AudioFocusHelper}.
 */
public interface AudioFocusCallback {

    /**
     * Called when audio focus is lost; canDuck is true when playback may go on at a lower volume.
     */
    void onFocusLost(boolean canDuck);

    /**
     * Called when we gain focus.
     */
    void onFocusGained();
}
