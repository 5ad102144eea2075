/*
 * Declares the cache operations keyed by source URI: starting or queueing a download, deleting a
 * cached file, reading an entry, and setting its flag, status or setProgress2 value, plus a single
 * status listener.
 */
package com.pririvo.davidbisbal;

import android.app.PendingIntent;

import com.pririvo.davidbisbal.CacheItem.CacheStatus;

/**
 * What a bound client can do with the audio cache. AudioCacheService implements it and hands
 * itself out through a LocalBinder.
 */
public interface AudioCacheController {
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean queueDownload(String fromUri);
    boolean deleteCachedFile(String key);
    /**
     * The tests expect an empty string, not null, for a URI with no entry.
     */
    String getFilePath(String fromUri);
    boolean isCached(String fromUri);
    void setDownloadFlag(String fromUri, boolean isDownloaded);
    boolean hasEntry(String fromUri);
    CacheItem getItem(String fromUri);
    void setItemStatus(String key, CacheStatus status);
    void setProgress2(String key, int value);
    void setStatusListener(CacheStatusListener listener);
}
