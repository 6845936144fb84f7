/*
 * Runs playlist work that arrives as intents on the IntentService worker thread: loading a saved
 * playlist file, expanding the current playlist from resource string arrays, and saving it back to
 * a file. Each step records its status in a volatile field and also in a private
 * shared-preferences file, so the static helpers can read it from any ContextWrapper without a
 * service instance. Results go out as local broadcasts whose actions share one prefix. The loaded
 * or expanded playlist is kept in a static field, which later expand and save intents read. Cancel
 * intents are handled in onStartCommand, which sets flags on the running loader or expander and
 * then stops the service.
 */
package com.elreza.roostersounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists on a background thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1589838142_3a3a8a73df_PlaylistManager
        extends IntentService {

    // most recently loaded or expanded playlist
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, before any intent is handled; every broadcast here goes through it, so
     * results stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    // preferences
    private static final String PREF_SETTINGS_FILE =
            "com.elreza.roostersounds.Audioplayer_1589838142_3a3a8a73df.PlaylistManager";
    /**
     * setStatus stores the enum name under this key, and loadStatus parses it back with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";
    // actions
    private static final String ACTION_PREFIX =
            "com.elreza.roostersounds.Audioplayer_1589838142_3a3a8a73df.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    /**
     * Every broadcast action is ACTION_PREFIX plus a suffix, and getActionPrefix exposes that
     * prefix to receivers.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // common parameters
    /**
     * Filename
     */
    private static final String EXTRA_FILENAME =
            "com.elreza.roostersounds.PlaylistManager.extra.FILENAME";
    /**
     * Command status
     */
    private static final String EXTRA_STATUS =
            "com.elreza.roostersounds.PlaylistManager.extra.STATUS";
    /**
     * Playlist ID
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.elreza.roostersounds.PlaylistManager.extra.PLAYLIST_ID";
    // load parameters
    /**
     * Maximum allowable age of saved file (in milliseconds)
     */
    private static final String EXTRA_MAX_AGE =
            "com.elreza.roostersounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening. It is used only
     * when a load intent has no EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE =
            24 * 60 * 60 * 1000; // 24 hours
    // expand parameters
    private static final String EXTRA_EXPAND_SAVE =
            "com.elreza.roostersounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.elreza.roostersounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.elreza.roostersounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elreza.roostersounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elreza.roostersounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // status
    /**
     * Playlist wrapper (loads/saves to file)
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Expands resource string arrays into a full playlist
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Current status of the service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a cancel request has been received
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1589838142_3a3a8a73df_PlaylistManager() {
        super(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. A max age of 0 makes loadPlaylist
     * skip the age test and read the file whatever its timestamp.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1589838142_3a3a8a73df_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L); // load whatever's there
        return loadIntent;
    }

    /**
     * Loads the specified playlist file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader replaces the field on each load, so onStartCommand and onDestroy can cancel
        // the one in use. Returns null when the load is interrupted, the file is stale or missing,
        // or reading fails.
        playlistLoader = new Playlist.PlaylistFile();
        Playlist result = null;
        if (playlistLoader != null) {
            PlaylistStatus tempStatus;
            try {
                long timestamp = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // The status stays LOADING, as set by onHandleIntent, and the caller gets null.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // loading was interrupted, the status is left as it is
                    return result;
                }
                // The saved timestamp is taken after open() succeeds and compared with the time
                // read just before open. For example, with a max age of 86,400,000 a file saved
                // one hour ago has an age of 3,600,000 and is read, while one saved 25 hours ago
                // is stale. A negative age (a timestamp later than now) is stale unless
                // maxAgeMillis is 0 or less.
                long age = timestamp - playlistLoader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent stores it and
                    // broadcasts it.
                    AudioService.playlistLoaded(result);
                } else {
                    // The result stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying
                    // STALE.
                    setStatus(PlaylistStatus.STALE);
                }
                return result;
            } catch (FileNotFoundException e) {
                // This catch must come before IOException's, because FileNotFoundException is a
                // subclass of it.
                tempStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                tempStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(tempStatus);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when there is no stored value. Stored strings come from setStatus via
     * name(), which is what valueOf expects. The value stays after the service stops, so this
     * reports the last status recorded.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the static playlist that later ACTION_EXPAND and ACTION_SAVE intents act on. It is
     * shared by every caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast with
     * no playlist id. Otherwise the playlist is wrapped in a PlaylistFile and saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets a cancel reach this save. onDestroy does not mark it
            // cancelled while the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is read by broadcastError and onDestroy in this instance. The preferences copy is
     * read by the static helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller sends its
     * broadcast.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so callers run setStatus first. Filename and id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status. EXPANDING makes isExpanding, isLoading and
     * isBusy all true. LOADING makes only isLoading true. SAVING makes only isBusy true.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus tempStatus = loadStatus(contextWrapper);
        return (tempStatus == PlaylistStatus.LOADING
                || tempStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus tempStatus = loadStatus(contextWrapper);
        return (tempStatus == PlaylistStatus.SAVING
                || tempStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager is created here, before the first intent reaches onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // create a local broadcast manager
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is loading or saving is marked cancelled, except while the status is SAVING.
     * An expander that has started or is running is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading()
                || playlistLoader.isSaving())) {
            playlistLoader.state =
                    Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isStarted()||playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. So a queued load, then
     * expand, then save each see the currentPlaylist left by the step before.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load the specified playlist file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the playlist, so a cancel that lands after a
                    // successful read still reports CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // load/save cancellation happened
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // file loaded successfully
                        if (playlist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intentLoaded);
                        }
                    } else {
                        // file load failed
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing was loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING if the loader was interrupted.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intentNotLoaded);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the specified playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static playlist, so a concurrent setCurrentPlaylist
                // does not change which playlist is expanded.
                Playlist originalPlaylist = currentPlaylist;
                String currentPlaylistId;
                Playlist expandedPlaylist = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                if (originalPlaylist != null) {
                    currentPlaylistId = originalPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the filename is not "" and EXPAND_SAVE is true. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_EXPAND_SAVE, false);
                    // The cancelled flag is checked once, before any resources are read.
                    if (cancelled) {
                        // playlist load cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        // playlist available for expansion
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the original's id and name. Title,
                            // category, description and version are copied onto it before build()
                            // produces the expanded playlist from the four string arrays.
                            playlistExpander = new Playlist.Expander(
                                    originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.title = originalPlaylist.title;
                                playlistExpander.category = originalPlaylist.category;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.version = originalPlaylist.version;
                                expandedPlaylist = playlistExpander.setTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }

                    }
                    // Checked after build, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        // load/save cancellation happened
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // expansion is broadcast.
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intentExpanded);
                        }
                        if (saveAfterExpanding) {
                            // The save runs within this same intent. The status goes from EXPANDED
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save the playlist to a file
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when currentPlaylist is
                // null or the filename is empty.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The service's main thread runs this when each intent arrives, before the intent is queued
     * for the worker. So a cancel takes effect while onHandleIntent is still busy. The cancel
     * intent is still passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state =
                        Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancel checks on the loader and
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
