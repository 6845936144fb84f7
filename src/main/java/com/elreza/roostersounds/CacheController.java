package com.elreza.roostersounds;

/**
 * What a client of the audio cache asks of it.
 */
public interface CacheController {
    void selectCache(String filename);

    boolean downloadFile(String uri);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
    }
}
