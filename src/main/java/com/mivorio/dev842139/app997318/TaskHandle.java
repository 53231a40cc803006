/*
 * Adds no members; a TaskHandle is a cancellable TrackInfoTask under another name.
 */
package com.mivorio.dev842139.app997318;

public interface TaskHandle
        extends TrackInfoTask {
}
