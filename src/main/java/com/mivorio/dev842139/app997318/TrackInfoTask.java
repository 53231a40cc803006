package com.mivorio.dev842139.app997318;

/**
 * A task that can be cancelled.
 */
public interface TrackInfoTask {
    /**
     * @return False means that the cancel attempt failed.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
