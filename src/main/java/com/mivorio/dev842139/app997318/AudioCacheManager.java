package com.mivorio.dev842139.app997318;

/**
 * Cache of audio items keyed by uri string. Progress and status updates take the uri they apply
 * to; lookups and file queries take the same key.
 */
public interface AudioCacheManager {

    void updateProgress(String fromUri, int progress);

    void updateProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status);

    void updateStatus(String fromUri, CacheItem.CacheState status);

    void setItemDownloaded(String uri, boolean downloaded);

    CacheItem getCacheItem(String uri);

    boolean isInCache(String uri);

    boolean hasCachedFile(String uri);

    /** @param uri A cached url, or the file name of a cached file */
    String getFilePath(String uri);

    String getCacheFileName(String uri);

    /**
     * Receives status updates for cache items.
     */
    interface CacheStatusListener {

        /**
         * @param name The name or identifier of the cache item
         * @param status The status of the cache item.
         */
        void onStatusChanged(String name,
                               CacheItem.CacheState status);
    }
}
