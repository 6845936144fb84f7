package com.elreza.roostersounds;

/**
 * Receives a track's info on the main thread, or null where its file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
