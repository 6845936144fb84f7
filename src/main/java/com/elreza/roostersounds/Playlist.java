/*
 * Holds a playlist's details and tracks, and offers two ways to build one: PlaylistFile
 * round-trips a playlist through a JSON file in app-private storage, and Expander assembles one
 * from parallel per-track string arrays. A load takes two calls in order: open reads and parses
 * the file and takes its timestamp, then read turns the parsed JSON into a new Playlist. save
 * writes the Playlist given to the constructor. Both helpers watch a volatile cancel flag that
 * another thread may set, and check it between chunks or tracks. PlaylistFile records its progress
 * in a state that no later step moves away from CANCELLED.
 */
package com.elreza.roostersounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {
    /**
     * Required: read fails with an IOException when the file lacks id or name, because it reads
     * both with getString.
     */
    final String id;
    final String name;
    /**
     * Optional details: read fills each missing one with the empty string through optString, and a
     * missing created with 0.
     */
    String title;
    String category;
    String description;
    String version;
    String author;
    String artwork;
    long created;
    /**
     * Filled in the order of the file's or the arrays' tracks; the list itself is final, so
     * builders add to it rather than replace it.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files. Setting
     * {@link #state} to CANCELLED from another thread stops the load or save under way.
     */
    public static class PlaylistFile {
        enum FileState { NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the checks inside the
         * loops of open, read and save.
         */
        volatile FileState state = FileState.NEW;
        /** When the file was saved, in milliseconds. */
        long timestamp;
        /**
         * The playlist that save writes; null when built with the no-argument constructor, which
         * suits loading only, since save reads its fields.
         */
        private final Playlist playlist;
        /**
         * Parsed file contents set by open; read needs a successful open first.
         */
        private JSONObject json;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == FileState.LOADING;
        }

        boolean isSaving() {
            return state == FileState.SAVING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Makes CANCELLED sticky: a load or save that ends after a cancel leaves the state
         * CANCELLED rather than LOADED, SAVED or FAILED.
         */
        private void setState(FileState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        void open(Context context, String filename) throws IOException {
            setState(FileState.LOADING);
            // The whole file is gathered first because JSONObject parses only complete text.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each chunk of up to 8192 bytes; on a cancel it returns quietly
                    // with json unset and the state CANCELLED, so callers check isCancelled before
                    // calling read.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp key is required; a file without it ends in FAILED and an
                // IOException that names the file.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException(filename, e);
            }
        }

        Playlist read(Context context) throws IOException {
            try {
                Playlist result = new Playlist(json.getString("id"), json.getString("name"));
                result.title = json.optString("title");
                result.category = json.optString("category");
                result.description = json.optString("description");
                result.version = json.optString("version");
                result.author = json.optString("author");
                result.artwork = json.optString("artwork");
                result.created = json.optLong("created");
                // The tracks key is required; an empty array gives a playlist with no tracks.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so a cancel returns null rather than a partial
                    // playlist.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track must have file and trackType; a missing title or description
                    // becomes an empty string.
                    result.tracks.add(new AudioItem(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.getString("trackType")));
                }
                setState(FileState.LOADED);
                return result;
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            setState(FileState.SAVING);
            try {
                // The timestamp stored is the save time, which open later reads back into
                // timestamp. org.json's put removes the key when the value is null, so unset
                // details are left out of the file and read back as empty strings.
                JSONObject out = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("category", playlist.category)
                        .put("description", playlist.description)
                        .put("version", playlist.version)
                        .put("author", playlist.author)
                        .put("artwork", playlist.artwork)
                        .put("created", playlist.created);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    if (isCancelled()) {
                        // A cancel while the JSON is built throws before the file is opened, so an
                        // existing file stays as it was.
                        throw new InterruptedIOException(filename);
                    }
                    tracks.put(new JSONObject()
                            .put("file", item.file)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                out.put("tracks", tracks);
                // The complete text is built before this point, so the file is opened and
                // truncated only once its new content is ready.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                setState(FileState.SAVED);
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the parallel string arrays of its tracks. cancel() from another
     * thread stops it between tracks.
     */
    public static class Expander {
        private final String id;
        private final String name;
        String title;
        String category;
        String description;
        String version;
        String author;
        String artwork;
        long created;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * started is true only while setTracks runs, and running only while build runs; they are
         * volatile so that another thread can poll them.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * titles, descriptions and trackTypes must each be at least as long as files. Tracks are
         * appended, so two calls add both sets; a cancel stops before the next track and keeps the
         * tracks already added.
         */
        Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            started = false;
            return this;
        }

        Playlist build() {
            running = true;
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.category = category;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.created = created;
            // build does not check cancelled, so after a cancel it still returns a playlist
            // holding the tracks added before the cancel.
            playlist.tracks.addAll(tracks);
            running = false;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
