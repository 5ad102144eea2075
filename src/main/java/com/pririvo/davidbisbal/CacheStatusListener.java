/*
 * AudioCacheMap.setStatus calls it, passing the entry's key, a source URI, as fileName.
 */
package com.pririvo.davidbisbal;

import com.pririvo.davidbisbal.CacheItem.CacheStatus;

/** Told of every status change of a cache entry. */
public interface CacheStatusListener {
    void setItemStatus(String fileName, CacheStatus status);
}
