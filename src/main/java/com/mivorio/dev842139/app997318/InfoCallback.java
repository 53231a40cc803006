package com.mivorio.dev842139.app997318;

/** Gets the tags that a tag reader (AssetInfoTask, UrlInfoTask) read: null when there are none. */
public interface InfoCallback {
    /**
     * trackInfo may be null, so check it before reading tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
