package com.mivorio.dev842139.app997318;

public interface AudioCacheManager {

    /**
     * Receives status updates for cache items.
     */
    interface CacheStatusListener {

        /**
         * @param name The name or identifier of the cache item
         * @param status The status of the cache item.
         */
        void onCacheItemLoaded(String name,
                               CacheItem.CacheState status);
    }
}
