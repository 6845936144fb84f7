/*
 * Exercises Audioplayer_1589838138_2c179d80a0_PlaylistManager, with a final check of
 * Audioplayer_1589838142_3a3a8a73df_PlaylistManager through its own action prefix. Each test
 * builds an intent and passes it straight to onHandleIntent on the test thread. It then idles the
 * main looper so the resulting broadcasts reach the recorded list, and checks the latest
 * broadcast's action and EXTRA_STATUS. The loaded playlist is static state shared by the managers'
 * calls, so tests set or clear it before any step whose outcome depends on it.
 */
package com.elreza.roostersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "list.json";
    /**
     * A field initializer, so each test instance records the four actions afresh.
     */
    private final List<Intent> broadcasts = Host.record(
            Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
            Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_ERROR);
    /**
     * create() runs onCreate, which must precede onHandleIntent.
     */
    private final Audioplayer_1589838138_2c179d80a0_PlaylistManager manager =
            Robolectric.buildService(Audioplayer_1589838138_2c179d80a0_PlaylistManager.class).create().get();

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    /** Handles the intent as the service's worker thread would, and delivers its broadcasts. */
    private Intent handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Broadcasts are delivered on the main looper, so without idling the list would not yet
        // hold this intent's result.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the newest broadcast; if the intent sent none, the index -1 throws.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_STATUS);
    }

    /**
     * A null maxAge leaves no max-age extra at all, whatever createLoadIntent put in, so the
     * manager's own default applies; the stale case below expects a 25-hour-old file to fail under
     * that default.
     */
    private Intent load(Long maxAge) {
        Intent intent = Audioplayer_1589838138_2c179d80a0_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), FILE);
        if (maxAge != null) {
            intent.putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) maxAge);
        } else {
            intent.removeExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS);
        }
        return intent;
    }

    private static Intent expand(String action) {
        // Points the manager at the shipped resource arrays and asks it to save the expanded
        // playlist to FILE, which a later load can read back.
        return new Intent(action)
                .putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void loadOfSavedFileGivesItsTracks() throws Exception {
        Host.writeFile(FILE, Host.playlist(System.currentTimeMillis(), "http://127.0.0.1/moo.wav"));
        // Even a max age of 0 still loads a file stamped moments ago.
        Intent broadcast = handle(load(0L));
        assertEquals(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcast.getAction());
        assertEquals(List.of("Crow", "Moo"), titles(Audioplayer_1589838138_2c179d80a0_PlaylistManager.getLoadedPlaylist()));
        assertEquals("url", Audioplayer_1589838138_2c179d80a0_PlaylistManager.getLoadedPlaylist().tracks.get(1).trackType);
    }

    @Test
    public void missingStaleAndUnreadableFilesAreNotLoaded() throws Exception {
        Intent broadcast = handle(load(0L));
        assertEquals(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, broadcast.getAction());
        assertEquals("NOT_FOUND", status(broadcast));

        // 25 * 60 * 60 * 1000 = 90,000,000 ms, so the file claims to be 25 hours old.
        Host.writeFile(FILE, Host.playlist(System.currentTimeMillis() - 25 * 60 * 60 * 1000L, "http://127.0.0.1/moo.wav"));
        assertEquals("STALE", status(handle(load(null))));
        // getStatus also reports the outcome of the last load.
        assertEquals(PlaylistStatus.STALE, Audioplayer_1589838138_2c179d80a0_PlaylistManager.getStatus(manager));

        // Truncated JSON must give ERROR_LOADING rather than NOT_FOUND or STALE.
        Host.writeFile(FILE, "{\"timestamp\":");
        assertEquals("ERROR_LOADING", status(handle(load(0L))));
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() {
        // A playlist with id farm is loaded first; after saving and reloading the id is still
        // farm, so expansion fills the tracks of the current playlist.
        Audioplayer_1589838138_2c179d80a0_PlaylistManager.setLoadedPlaylist(new Playlist("farm", "Farm"));
        Intent broadcast = handle(expand(Audioplayer_1589838138_2c179d80a0_PlaylistManager.ACTION_EXPAND));
        assertEquals(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcast.getAction());
        List<String> expanded = titles(Audioplayer_1589838138_2c179d80a0_PlaylistManager.getLoadedPlaylist());
        assertEquals(List.of("Rooster crow", "Hen cluck", "Chick peep", "Farm bell"), expanded);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589838138_2c179d80a0_PlaylistManager.getStatus(manager));

        // Clearing the static playlist forces the next load to read FILE itself.
        Audioplayer_1589838138_2c179d80a0_PlaylistManager.setLoadedPlaylist(null);
        // 60,000 ms is ample for a file saved in this test.
        assertEquals(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_LOADED, handle(load(60_000L)).getAction());
        assertEquals(expanded, titles(Audioplayer_1589838138_2c179d80a0_PlaylistManager.getLoadedPlaylist()));
        assertEquals("farm", Audioplayer_1589838138_2c179d80a0_PlaylistManager.getLoadedPlaylist().id);
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // With no playlist loaded there is nothing to save, so the save must end in
        // BROADCAST_ERROR with ERROR_SAVING.
        Audioplayer_1589838138_2c179d80a0_PlaylistManager.setLoadedPlaylist(null);
        Intent broadcast = handle(new Intent(Audioplayer_1589838138_2c179d80a0_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_ERROR, broadcast.getAction());
        assertEquals("ERROR_SAVING", status(broadcast));
    }

    @Test
    public void cancelEndsTheNextLoadOfTheSameService() throws Exception {
        Host.writeFile(FILE, Host.playlist(System.currentTimeMillis(), "http://127.0.0.1/moo.wav"));
        // ACTION_CANCEL goes through onStartCommand, not onHandleIntent, so it takes effect before
        // the queued load; that load then reports CANCELLED_LOADING although FILE is valid.
        manager.onStartCommand(new Intent(Audioplayer_1589838138_2c179d80a0_PlaylistManager.ACTION_CANCEL), 0, 1);
        Intent broadcast = handle(load(0L));
        assertEquals(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_ERROR, broadcast.getAction());
        assertEquals("CANCELLED_LOADING", status(broadcast));
    }

    @Test
    public void theOtherManagerLoadsAndExpandsThroughItsOwnActions() {
        String prefix = Audioplayer_1589838142_3a3a8a73df_PlaylistManager.getActionPrefix();
        List<Intent> received = Host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_LOADED");
        Audioplayer_1589838142_3a3a8a73df_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.class).create().get();
        Audioplayer_1589838142_3a3a8a73df_PlaylistManager.setCurrentPlaylist(new Playlist("farm", "Farm"));
        // Both intents are handled before one idle, so both broadcasts wait on the main looper and
        // arrive in handling order.
        other.onHandleIntent(expand(prefix + "action.EXPAND"));
        Audioplayer_1589838142_3a3a8a73df_PlaylistManager.setCurrentPlaylist(null);
        other.onHandleIntent(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.newLoadIntent(other, FILE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, received.size());
        assertTrue(received.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertTrue(received.get(1).getAction().endsWith("PLAYLIST_LOADED"));
        // The reload gives back the four shipped tracks written by the expansion.
        assertEquals(4, Audioplayer_1589838142_3a3a8a73df_PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
