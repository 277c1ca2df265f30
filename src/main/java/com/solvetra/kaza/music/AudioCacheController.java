/*
 * Declares what a client bound in the same process can call on the audio cache: setters for a
 * URL's flag, priority and status, lookups of its item and paths, and requests to download or
 * delete its file.
 */
package com.solvetra.kaza.music;

import android.app.PendingIntent;

/**
 * What a bound client calls on the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * AudioCacheMap calls this only when a key's status actually changes.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemFlag(String fromUri, boolean included);

    void setItemPriority(String fromUri, int priority);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemPriorityState(String fromUri, int priority, CacheItem.Status state);

    String getCacheDirectory();

    boolean downloadFile(String fromUri);

    boolean deleteCachedFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayIntent);

    CacheItem getItem(String fromUri);

    String getTempPath(String fromUri);

    String getCachePath(String fromUri);

    boolean isCached(String fromUri);
}
