package com.elreza.roostersounds;

/**
 * One track of a playlist. For the track type "raw" the file names a sound in res/raw; for "url"
 * it is an address to download.
 */
public class AudioItem {
    static final String TYPE_RAW = "raw";

    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
