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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * in a service on a separate handler thread.
 */
public class Audioplayer_1589838138_2c179d80a0_PlaylistManager extends IntentService {
    /**
     * Stores the most recently loaded playlist outside of any particular
     * object instance of this class.
     */
    private static Playlist loadedPlaylist;


    /**
     * Volatile because the worker thread replaces these per request while onStartCommand and
     * onDestroy read them on the main thread to cancel whichever instance is current.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander expander;

    /**
     * Use a {@link LocalBroadcastManager} to post status messages about
     * the loading and saving process for playlists.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current status of the service.  It is also stored in a
     * {@code SharedPreferences} object by {@link #setStatus(PlaylistStatus)}.
     */
    private volatile PlaylistStatus status = null;

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audioplayer_1589838138_2c179d80a0_PlaylistManager() {
        // The string names the IntentService worker thread. Intents are handled on it one at a
        // time, in arrival order.
        super("Audioplayer_1589838138_2c179d80a0_PlaylistManager");
        // This sets only the in-memory status. SharedPreferences keeps whatever value was last
        // persisted until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    } // public Audioplayer_1589838138_2c179d80a0_PlaylistManager()

    /**
     * This must return a literal and read no other static field. The ACTION_ and BROADCAST_
     * constants are built from it during class initialization in textual order. Example:
     * ACTION_LOAD becomes this prefix followed by "action.LOAD". The EXTRA_ keys do not use this
     * prefix.
     */
    public static String getPackagePrefix() {
        return "com.elreza.roostersounds.Audioplayer_1589838138_2c179d80a0.PlaylistManager.";
    } // public static java.lang.String getPackagePrefix()

    /**
     * Gets the status of the playlist manager from its {@code SharedPreferences} object.
     *
     * @param wrapper any instance of a {@code ContextWrapper} that can return data
     *                stored from the {@code PlaylistManager} {@code SharedPreferences} object
     *
     * @return the status of the playlist manager, defaulting to unknown
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Returned when the preferences file or the key is absent, for example before any request
        // has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This file name must match the one in persistStatus, or status reads and writes go to
        // different files.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.elreza.roostersounds.Audioplayer_1589838138_2c179d80a0.PlaylistManager", MODE_PRIVATE);

        if (null != preferences){
            if (preferences.contains("STATUS")){
                // The stored value is always an enum name written by persistStatus. Renaming or
                // removing a PlaylistStatus constant makes valueOf throw IllegalArgumentException
                // for a value persisted earlier.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    } // end static PlaylistStatus getStatus(ContextWrapper wrapper)

    /**
     * Determines if the {@code PlaylistManager} is currently expanding a playlist.
     *
     * @param contextWrapper any instance of a {@code ContextWrapper} that can return data
     *                       stored from the {@code PlaylistManager} {@code SharedPreferences} object
     *
     * @return {@code true} if the manager is expanding a playlist, {@code false} if not
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return PlaylistStatus.EXPANDING==Audioplayer_1589838138_2c179d80a0_PlaylistManager.getStatus(contextWrapper);
    } // end static boolean isExpanding(ContextWrapper contextWrapper)

    /**
     * Determines if the current {@code Audioplayer_1589838138_2c179d80a0_PlaylistManager} is loading
     * or expanding a playlist.
     *
     * @param contextWrapper any instance of a {@code ContextWrapper} that can return data
     *                       stored from the {@code PlaylistManager} {@code SharedPreferences} object
     *
     * @return {@code true} if the current {@code PlaylistManager} is loading or expanding a playlist,
     * and {@code false} if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = Audioplayer_1589838138_2c179d80a0_PlaylistManager.getStatus(contextWrapper);

        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    } // end static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)

    /**
     * Determines if the current {@code Audioplayer_1589838138_2c179d80a0_PlaylistManager} is either saving or expanding a playlist.
     *
     * @param contextWrapper any instance of a {@code ContextWrapper} that can return data
     *                       stored from the {@code PlaylistManager} {@code SharedPreferences} object
     *
     * @return {@code true} if the current playlist manager is saving or expanding a playlist,
     * and {@code false} if not
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = Audioplayer_1589838138_2c179d80a0_PlaylistManager.getStatus(contextWrapper);

        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    } // end static boolean isSavingOrExpanding(ContextWrapper contextWrapper)

    /**
     * The static field outlives each service instance. It passes the playlist from a LOAD request
     * to a later EXPAND or SAVE request, which are separate intents.
     */
    static Playlist getLoadedPlaylist(){
        return Audioplayer_1589838138_2c179d80a0_PlaylistManager.loadedPlaylist;
    } // static Playlist getLoadedPlaylist()

    /**
     * Called before each loaded or expanded broadcast is sent, so receivers that call
     * getLoadedPlaylist already see the new playlist.
     */
    static void setLoadedPlaylist(Playlist playlist){
        Audioplayer_1589838138_2c179d80a0_PlaylistManager.loadedPlaylist = playlist;
    } // static void setLoadedPlaylist(Playlist playlist)

    /**
     * Saves the status of the {@code PlaylistManager} to a {@code SharedPreferences} object.
     *
     * @param key the name of the variable in the {@code SharedPreferences} object to store the status in
     * @param status the status to store
     */
    private void persistStatus(String key, PlaylistStatus status){
        SharedPreferences preferences = getSharedPreferences("com.elreza.roostersounds.Audioplayer_1589838138_2c179d80a0.PlaylistManager", MODE_PRIVATE);

        if (null != preferences){
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor){
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before this method returns
                // and before the broadcast that follows it.
                editor.commit();
            }
        } // end if (null != preferences)
    } // end private void persistStatus(String key, PlaylistStatus status)

    /**
     * Sets the status of the {@code PlaylistManager} to the new state and stores it in a {@code SharedPreferences} object.
     * @param status the current status of the {@code PlaylistManager}
     */
    private void setStatus(PlaylistStatus status){
        // The field must be updated before any broadcast. broadcastError and the not-loaded
        // broadcast read this field for EXTRA_STATUS.
        this.status = status;

        persistStatus("STATUS", status);
    } // end private void setStatus(PlaylistStatus)

    /**
     * A max age of 0 disables the age check in loadPlaylist, so the file is read however old it
     * is. Without the extra, onHandleIntent applies the one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename){
        Intent intent = new Intent(Audioplayer_1589838138_2c179d80a0_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1589838138_2c179d80a0_PlaylistManager.class);

        intent.putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_FILENAME, playlistFilename);

        intent.putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    } // end static Intent createLoadIntent(Context context, String playlistFilename)

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this field. IntentService calls onCreate before any
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end public void onCreate()

    @Override
    public void onDestroy() {
        // While the in-memory status is SAVING, the current file is not flagged cancelled here. A
        // running save is left to finish.
        if (status!= PlaylistStatus.SAVING){
            if (null != playlistFile && (playlistFile.isLoading() || playlistFile.isSaving())){
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            } // end if (null != playlistFile)
        }

        if (null != expander){
            // The expander is only cancelled if it has started or is still running. One that is
            // finished or was never started is left alone.
            if (expander.isStarted() || expander.isRunning()){
                expander.cancel();
            }
        }

        // The cancel flags are set before super.onDestroy quits the worker's looper, so work still
        // running on the worker can see them.
        super.onDestroy();
    } // end public void onDestroy()

    /**
     * Loads a playlist file in preparation for playing audio files
     * contained within the playlist.
     *
     * @param playlistFilename the filename of the playlist file to load
     * @param maxAge the maximum age, in milliseconds, that the playlist file can be
     *               before expanding the playlist again instead of loading it
     *
     * @return the new playlist from the filename on disk, but only if the file
     * did not need to be expanded again, and it loaded successfully
     *
     * @see com.elreza.roostersounds.Audioplayer_1589838138_2c179d80a0_PlaylistManager#DEFAULT_MAXIMUM_AGE_MILLISECS
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge){
        /*
         * Create a new Playlist.PlaylistFile instance to perform the loading.
         */
        playlistFile = new Playlist.PlaylistFile();

        // Stays null for a missing, stale, failed or cancelled file. onHandleIntent turns null
        // into a not-loaded or error broadcast.
        Playlist playlist = null;

        if (null != playlistFile){

            try {
                // The time is captured before open, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                long playlistAge;

                // If open leaves the file cancelled or failed without throwing, no status is set
                // here. The status stays LOADING and null is returned.
                playlistFile.open(this, playlistFilename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()){
                    // Example: with the default max age of 86,400,000 ms, a file written 2 h ago
                    // has an age of 7,200,000 and is read. A file written 25 h ago is STALE. A
                    // timestamp in the future gives a negative age, which counts as stale unless
                    // maxAge is 0 or less.
                    playlistAge = now - playlistFile.timestamp;

                    /*
                     * Check to see if the playlist file is recent enough
                     * to be read instead of being expanded again.
                     */
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)){
                        /*
                         * Read in the playlist from the file, instead of
                         * re-expanding it.
                         */
                        playlist = playlistFile.read(this);

                        // FRESH is set before AudioService is told. A cancel noticed afterwards in
                        // onHandleIntent overwrites it with CANCELLED_LOADING, but AudioService
                        // has already been notified.
                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.playlistLoaded(playlist);
                    } // end if (playlistAge <= maxAge)
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } // end if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
            } catch (FileNotFoundException fnfEx) {
                // This catch must stay before the IOException catch. FileNotFoundException is a
                // subclass, so the reversed order does not compile.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e){
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // end if (null != playlistFile)

        return playlist;
    } // end private Playlist loadPlaylist(String playlistFilename, long maxAge)

    /**
     * Saves the playlist to a file.
     *
     * @param playlist the playlist to save
     * @param saveFilename the filename to save the playlist file as
     */
    private void savePlaylist(Playlist playlist, String saveFilename){
        // A null or empty filename, or a null playlist, is reported as ERROR_SAVING with no file
        // touched.
        if (null != playlist && null != saveFilename && !"".equals(saveFilename)){
            // SAVING is set before the file work, so onDestroy does not flag the save as
            // cancelled.
            this.setStatus(PlaylistStatus.SAVING);

            /*
             * Create a new Playlist.PlaylistFile instance to perform the saving.
             */
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (null != playlistFile){
                try {
                    playlistFile.save(this, saveFilename);

                    // SAVED is set before the broadcast. The success broadcast carries no status
                    // extra.
                    this.setStatus(PlaylistStatus.SAVED);

                    this.broadcastPlaylistSaved(saveFilename);
                } catch (IOException e) {
                    e.printStackTrace();

                    this.setStatus(PlaylistStatus.ERROR_SAVING);

                    // The error broadcast carries EXTRA_STATUS, here ERROR_SAVING, and the
                    // filename but no playlist ID.
                    this.broadcastError(saveFilename, null);
                }
            } // end if (null != playlistFile)
        } // end if (null != playlist && null != saveFilename && !"".equals(saveFilename))
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(saveFilename, null);
        }
    } // end private void savePlaylist(Playlist playlist, String saveFilename)

    private void broadcastPlaylistSaved(String playlistFilename){
        Intent broadcast = new Intent();

        broadcast.setAction(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(broadcast);
    } // end private void broadcastPlaylistSaved(String playlistFilename)

    private void broadcastError(String filename, String playlistId){
        Intent broadcast = new Intent();

        broadcast.setAction(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is never null here because the constructor sets UNKNOWN. It carries whatever
        // status was set just before the call.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers see the extra as absent rather than as null.
        if (null != filename){
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    } // end private void broadcastError(String filename, String playlistId)

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent){
            // A cancel is handled here on the main thread as soon as it arrives. Queued to
            // onHandleIntent, it would wait behind the very work it is meant to stop.
            if (ACTION_CANCEL.equals(intent.getAction())){
                // Nothing in this class resets this flag. Once set, later LOAD and EXPAND requests
                // handled by this instance are reported as cancelled.
                this.cancelled = true;

                if (null != playlistFile){
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                } // end if (null != playlistFile)

                if (null != expander){
                    expander.cancel();
                } // end if (null != expander)

                /*
                 * Stop the service once the running work has been cancelled.
                 */
                this.stopSelf();
            } // end if (ACTION_CANCEL == action)
        }

        // super still queues the intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    } // end public int onStartCommand(Intent intent, int flags, int startId)


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent){
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)){

                // LOADING is persisted before the filename is validated, so getStatus reports
                // LOADING even for a request that fails immediately.
                this.setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no EXTRA_MAX_AGE_MILLISECS, the one-day default applies. A value of 0 or
                // less disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAXIMUM_AGE_MILLISECS);

                if (null != playlistFilename && !"".equals(playlistFilename)){
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);

                    // This is checked after loadPlaylist returns, so a cancel that arrives during
                    // the load still turns the result into CANCELLED_LOADING.
                    if (!cancelled && (null == playlistFile || !playlistFile.isCancelled()) && (null == expander || !expander.isCancelled())){

                        if (null != loadedPlaylist){

                            if (null != loadedPlaylist){
                                Intent loadedBroadcast = new Intent();

                                loadedBroadcast.setAction(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast is sent, so a
                                // receiver that calls getLoadedPlaylist gets this playlist.
                                Audioplayer_1589838138_2c179d80a0_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                                loadedBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                                loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                broadcastManager.sendBroadcast(loadedBroadcast);
                            }

                        } // end if (null != loadedPlaylist)
                        else {
                            Intent notLoadedBroadcast = new Intent();

                            notLoadedBroadcast.setAction(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when open failed without throwing.
                            notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);

                            broadcastManager.sendBroadcast(notLoadedBroadcast);
                        }
                    } // end if (!cancelled && (null == playlistFile || !playlistFile.isCancelled()) && (null == expander || !expander.isCancelled()))
                    else {
                        // This overwrites any status loadPlaylist set, including FRESH.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                        this.broadcastError(playlistFilename, null);
                    }
                } // end if (null != playlistFilename && !"".equals(playlistFilename))
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    this.broadcastError(playlistFilename, null);
                }
            } // end if (ACTION_LOAD == action)
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                /*
                 * EXPAND gets a reference to the playlist that this class has loaded
                 * in order to fill out its entries from the string array resources.
                 */
                Playlist loadedPlaylist = Audioplayer_1589838138_2c179d80a0_PlaylistManager.getLoadedPlaylist();
                // Stays null when no playlist is loaded, so the error broadcast then carries no
                // ID.
                String playlistId = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String saveFilename;
                boolean saveAfterExpanding;
                // Stays null unless the build below completes. A null value leads to the
                // ERROR_EXPANDING broadcast.
                Playlist expandedPlaylist = null;

                if (null != loadedPlaylist){
                    playlistId = loadedPlaylist.id;

                    // All four resource extras are required. The default 0 is not a valid resource
                    // ID, and getStringArray throws Resources.NotFoundException for it.
                    filesResId = intent.getIntExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A null filename with the flag
                    // set reaches savePlaylist, which reports ERROR_SAVING.
                    saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled){
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, loadedPlaylist.id);
                    }
                    else if (null != loadedPlaylist){
                        Resources resources = Audioplayer_1589838138_2c179d80a0_PlaylistManager.this.getResources();

                        if (null != resources){
                            // The new expander replaces the field before the build starts, so a
                            // cancel from the main thread reaches this one.
                            expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);

                            if (null != expander){

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // These playlist details are copied onto the expander separately
                                // from the constructor arguments.
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.artwork = loadedPlaylist.artwork;
                                expander.created = loadedPlaylist.created;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            } // end if (null != expander)
                        } // end if (null != resources)
                    } // end if (null != loadedPlaylist)
                } // end if (null != loadedPlaylist)
                else {
                    // EXPAND needs a playlist left by an earlier LOAD or EXPAND. Without one, the
                    // request ends here.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, null);

                    return;
                }

                // A cancel wins over a finished build. The expanded playlist is then neither
                // stored nor broadcast.
                if (null != expander && expander.isCancelled()){
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    this.broadcastError(null, playlistId);
                } // end if (null != expander && expander.isCancelled())
                else if (null != expandedPlaylist){
                    this.setStatus(PlaylistStatus.EXPANDED);

                    AudioService.playlistExpanded(expandedPlaylist);

                    if (null != expandedPlaylist){
                        Intent expandBroadcast = new Intent();

                        expandBroadcast.setAction(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers and
                        // any later SAVE use the expanded playlist.
                        Audioplayer_1589838138_2c179d80a0_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                        expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandBroadcast);
                    }

                    if (saveAfterExpanding){
                        // The save runs after the expanded broadcast. Its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } // end else if (null != expandedPlaylist)
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, playlistId);
                }
            } // end if (ACTION_EXPAND == action)
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is currently stored statically. If none is stored,
                // the result is ERROR_SAVING.
                savePlaylist(Audioplayer_1589838138_2c179d80a0_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } // end if (ACTION_SAVE == action)
            else if (ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand.
            }
        }
    } // end protected void onHandleIntent(Intent intent)


    /**
     * An {@link android.content.Intent} action to load a playlist from a file to prepare
     * for playing audio files in the list.
     * To run the loading process, the filename of the playlist file
     * should be set in the {@link #EXTRA_FILENAME}.
     * @see #EXTRA_FILENAME
     */
    static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

    /**
     * An {@link Intent} action to stop any expanding, loading, or saving process.
     * After cancelling, the {@code PlaylistManager} instance will stop itself.
     */
    static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    /**
     * An {@link android.content.Intent} action to expand a playlist so that its
     * entries are filled out to prepare the playlist for playing audio files
     * and for saving to disk. The intent contains the IDs of string arrays that
     * have all of the data needed to play the files, and this uses the string arrays
     * to fill out the entries.
     */
    static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

    /**
     * An {@link android.content.Intent} action to save a playlist for future loading.
     * To run the saving process, the filename of the playlist file
     * should be set in the {@link #EXTRA_FILENAME}.
     * @see #EXTRA_FILENAME
     */
    static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    /**
     * An {@link Intent} extra key to set the name of the playlist file
     * to load or save in the {@link #ACTION_LOAD} and {@link #ACTION_SAVE} action.
     * @see #ACTION_LOAD
     * @see #ACTION_SAVE
     */
    static final String EXTRA_FILENAME = "com.elreza.roostersounds.PlaylistManager.extra.FILENAME";

    /**
     * An {@link Intent} extra key to set the id for the resource containing
     * the string array of filenames for the list of raw audio resource IDs.
     */
    static final String EXTRA_FILES_RES_ID = "com.elreza.roostersounds.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An {@link Intent} extra key to set the id for the resource containing
     * the string array of titles for the list of raw audio resource IDs.
     */
    static final String EXTRA_TITLES_RES_ID = "com.elreza.roostersounds.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An {@link Intent} extra key to set the id for the resource containing
     * the string array of descriptions for the list of raw audio resource IDs.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elreza.roostersounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An {@link Intent} extra key to set the id for the resource containing
     * the string array of track types for the list of raw audio resource IDs.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elreza.roostersounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An {@link android.content.Intent} extra key to set the max age, in milliseconds,
     * of the playlist file read by {@link com.elreza.roostersounds.Playlist.PlaylistFile}.
     * An older playlist is not loaded, so that it can be fully expanded again.
     * The value in this extra must be of type {@code long}.
     * @see com.elreza.roostersounds.Audioplayer_1589838138_2c179d80a0_PlaylistManager#ACTION_LOAD
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.elreza.roostersounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An {@link android.content.Intent} {@code boolean} extra key that can be set to
     * save a playlist to a file once it has been expanded in response to the
     * {@link com.elreza.roostersounds.Audioplayer_1589838138_2c179d80a0_PlaylistManager#ACTION_EXPAND} action.
     *
     * If you are going to launch an {@code ACTION_EXPAND} intent, you also
     * need to set the EXTRA {@link com.elreza.roostersounds.Audioplayer_1589838138_2c179d80a0_PlaylistManager#EXTRA_FILENAME}
     * to a non-null value, or else the playlist won't be saved.
     * @see com.elreza.roostersounds.Audioplayer_1589838138_2c179d80a0_PlaylistManager#ACTION_EXPAND
     * @see com.elreza.roostersounds.Audioplayer_1589838138_2c179d80a0_PlaylistManager#EXTRA_FILENAME
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elreza.roostersounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An {@link android.content.Intent} extra getting the status of the
     * {@code Audioplayer_1589838138_2c179d80a0_PlaylistManager}.
     * @see com.elreza.roostersounds.PlaylistStatus
     */
    static final String EXTRA_STATUS = "com.elreza.roostersounds.PlaylistManager.extra.STATUS";

    /**
     * An {@link Intent} extra key to set the ID for the {@code Playlist} that
     * is broadcast with a playlist load, expand, or error status broadcast in
     * the {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_EXPANDED},
     * or {@link #BROADCAST_ERROR} {@link Intent} broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = "com.elreza.roostersounds.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The {@link android.content.Intent} broadcast action to announce that a playlist
     * has finished loading from a file.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * The {@link android.content.Intent} broadcast action to announce that a playlist
     * has finished saving to a file.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The {@link android.content.Intent} broadcast action to announce that the
     * playlist could not be loaded, either because it isn't on disk, it is too old,
     * or there was an error when trying to load it from disk.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The {@link Intent} broadcast action to announce that a {@code Playlist} has
     * been fully expanded with the details for each entry.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The {@link Intent} broadcast action to notify receivers of an error loading,
     * expanding, or saving a playlist.
     * The current {@link com.elreza.roostersounds.PlaylistStatus}
     * will be set in the {@link #EXTRA_STATUS}.
     */
    static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    /**
     * The default maximum age of a playlist file, in milliseconds, used when the
     * load intent has no {@link #EXTRA_MAX_AGE_MILLISECS}.  An older playlist
     * file should be expanded again.
     */
    private static final long DEFAULT_MAXIMUM_AGE_MILLISECS = 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */; // 1 day
} // end public class Audioplayer_1589838138_2c179d80a0_PlaylistManager extends IntentService
