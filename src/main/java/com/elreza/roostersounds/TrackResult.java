package com.elreza.roostersounds;

/**
 * The outcome of a track download: the track's uri, its local path and whether it succeeded.
 */
final class TrackResult {
    final String uri;
    final String path;
    final boolean success;

    TrackResult(String uri, String path, boolean success) {
        this.uri = uri;
        this.path = path;
        this.success = success;
    }
}
