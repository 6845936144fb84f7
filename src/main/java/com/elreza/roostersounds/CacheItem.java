package com.elreza.roostersounds;

/**
 * One entry of an AudioCacheMap: where its file is, whether the file is in the cache, and how its
 * download stands.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean flag;
    int progress;
    CacheItemStatus status = CacheItemStatus.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
