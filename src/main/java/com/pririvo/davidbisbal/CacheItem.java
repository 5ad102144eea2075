/*
 * A mutable record with package-access fields, written by AudioCacheMap and read through the two
 * getters.
 */
package com.pririvo.davidbisbal;

/** One entry of the audio cache: where its file is, whether it is downloaded, and how far. */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Empty rather than null, so merge can call length and equals on it without a null check.
     */
    String filePath = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
