/*
 * Drives the Audioplayer_1589838142_3a3a8a73df activity under Robolectric and checks its track
 * grid, playback, downloads of URL tracks, the autoplay setting and the track info dialog. setUp
 * makes each shadow media player report a fixed duration and collects every created shadow into
 * players. It also starts an HttpServer through Host.serve and routes binding of AudioCacheService
 * to the instance the host rule holds. Since loading, downloading and dialogs complete later, the
 * helpers trigger an action and then call host.runUntil until a condition holds. tearDown destroys
 * each started activity and stops the server.
 */
package com.elreza.roostersounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * A JUnit rule; the tests use it to run the app until a condition holds and to get the service
     * instances the app binds to.
     */
    @Rule
    public final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first shipped track's sound; played and metadata sources are compared against this
     * resource URI.
     */
    private final Uri crow = Uri.parse("android.resource://com.elreza.roostersounds/raw/rooster_crow");
    /** The app's media players. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Every controller built by start is kept here so tearDown can destroy it even when the test
     * fails midway.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Every data source gets a 60,000 ms duration and a 0 ms preparation delay, so shadow
        // players can prepare and start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Shadows are added in creation order, so played() and the plays-nothing checks rely on
        // players.get(0) being the app's first player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        server = Host.serve();
        // Binding AudioCacheService yields the binder of the host's own service instance, so the
        // activity and the test share one cache and the test can look up where a download was
        // stored.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                host.service(AudioCacheService.class).onBind(null));
    }

    @After
    public void tearDown() {
        // Destroying each activity releases its bindings and players before the next test.
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /** Starts the player and runs the app until its grid shows the given number of tracks. */
    private Audioplayer_1589838142_3a3a8a73df start(int tracks) throws Exception {
        ActivityController<Audioplayer_1589838142_3a3a8a73df> controller =
                Robolectric.buildActivity(Audioplayer_1589838142_3a3a8a73df.class).setup();
        started.add(controller);
        RecyclerView grid = controller.get().findViewById(R.id.sound_grid);
        // Waits for exactly that many laid-out cells, so callers can index cells as soon as this
        // returns.
        host.runUntil(() -> grid.getChildCount() == tracks);
        return controller.get();
    }

    private static TextView cell(Audioplayer_1589838142_3a3a8a73df player, int index) {
        // The index counts the grid's attached child views, which these tests use as track
        // positions.
        return (TextView) ((RecyclerView) player.findViewById(R.id.sound_grid)).getChildAt(index);
    }

    private Audioplayer_1589838142_3a3a8a73df startWithUrlTrack(String path) throws Exception {
        // The saved playlist is stamped with the current time so it is fresh; its second track
        // points at path on the local server, and start(2) waits for its two cells.
        Host.writeFile("playlist.json", Host.playlist(System.currentTimeMillis(), Host.url(server, path)));
        return start(2);
    }

    /** Runs the app until it plays a sound, and gives that sound. */
    private DataSource played() throws Exception {
        // Waits until the first player the app created reaches STARTED, then hands back what it
        // was given to play.
        host.runUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        return players.get(0).getDataSource();
    }

    /** Long-presses the cell and runs the app until it shows the track info dialog. */
    private AlertDialog infoDialog(TextView cell) throws Exception {
        cell.performLongClick();
        // The latest dialog stays null until the long press has produced one.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int spanCount(Audioplayer_1589838142_3a3a8a73df player) {
        return ((GridLayoutManager) ((RecyclerView) player.findViewById(R.id.sound_grid)).getLayoutManager()).getSpanCount();
    }

    @Test
    public void theFirstStartExpandsTheShippedPlaylistAndTheNextLoadsIt() throws Exception {
        // Actions are built from the package prefix so they match the ones the manager broadcasts.
        String prefix = Audioplayer_1589838138_2c179d80a0_PlaylistManager.getPackagePrefix();
        List<Intent> broadcasts = Host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_LOADED");
        // With no playlist.json yet, the shipped playlist is expanded into four tracks and
        // PLAYLIST_EXPANDED is the first broadcast.
        Audioplayer_1589838142_3a3a8a73df first = start(4);
        assertEquals("Rooster crow", cell(first, 0).getText().toString());
        assertEquals("Farm bell", cell(first, 3).getText().toString());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        // Waiting for the saved file keeps the second start from finding no file and expanding
        // again.
        host.runUntil(() -> app.getFileStreamPath("playlist.json").exists());

        // The second start reads the saved file, so the second broadcast is PLAYLIST_LOADED.
        Audioplayer_1589838142_3a3a8a73df next = start(4);
        assertEquals("Hen cluck", cell(next, 1).getText().toString());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        cell(start(4), 0).performClick();
        assertEquals(DataSource.toDataSource(app, crow), played());
    }

    @Test
    public void portraitKeepsTheGivenColumnCount() throws Exception {
        assertEquals(2, spanCount(start(4)));
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    public void landscapeTakesTheColumnCountOfTheCommentsExample() throws Exception {
        Audioplayer_1589838142_3a3a8a73df player = start(4);
        // In the 1280x720 dp landscape configuration the grid reaches 4 columns; removing and
        // re-adding the grid then checks that reattaching does not reset that count.
        host.runUntil(() -> spanCount(player) == 4);
        RecyclerView grid = player.findViewById(R.id.sound_grid);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, spanCount(player));
    }

    @Test
    public void aTapOnAUrlTrackDownloadsAndPlaysIt() throws Exception {
        cell(startWithUrlTrack("/sound.wav"), 1).performClick();
        DataSource sound = played();
        // The expected path comes from the shared cache service, keyed by the track's full URL on
        // the local server.
        File file = new File(host.service(AudioCacheService.class).getFilePath(Host.url(server, "/sound.wav")));
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(file)), sound);
        // The cached file must hold exactly the bytes the server sent.
        assertArrayEquals(Host.SOUND, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFailedDownloadKeepsItsMessageAndPlaysNothing() throws Exception {
        Audioplayer_1589838142_3a3a8a73df player = startWithUrlTrack("/missing.wav");
        // The server has nothing at /missing.wav, so the download fails and its message, expected
        // to carry the 404 status, must be both kept in lastError and shown as the toast.
        cell(player, 1).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(player.lastError.contains("404"));
        assertEquals(player.lastError, ShadowToast.getTextOfLatestToast());
        // An empty list means no media player was even created.
        assertTrue(players.isEmpty());
    }

    @Test
    public void theAutoplaySettingWrapsItsTitleAndWhenUncheckedAFinishedDownloadDoesNotPlay() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Called with a condition that already holds, before the preference rows are read.
        host.runUntil(() -> true);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        // The first row is the autoplay preference; more than one allowed line means its title
        // wraps.
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
        // The click turns autoplay off; reading with default true proves false was actually
        // stored.
        list.getChildAt(0).performClick();
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autoplay", true));

        File file = new File(app.getFilesDir(), "moo.wav");
        // Calls the download listener directly with a completed result for a file that is never
        // written; with autoplay off no player may be created.
        new Audioplayer_1589838142_3a3a8a73df.ItemDownloadListener(start(4), new AudioItem("http://a/moo.wav", "Moo", "", "url"))
                .onComplete(new TrackResult("http://a/moo.wav", file.getPath(), true));
        host.runUntil(() -> true);
        assertTrue(players.isEmpty());
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        DataSource source = DataSource.toDataSource(app, crow);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Red Rooster");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Farm Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Birds");
        AlertDialog dialog = infoDialog(cell(start(4), 0));
        assertEquals("Rooster crow", shadowOf(dialog).getTitle().toString());
        // Artist, album and genre from the metadata come first, one per line, followed by the
        // track description.
        assertEquals("Red Rooster\nFarm Morning\nBirds\nA rooster greets the morning", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aTrackNotYetDownloadedShowsItsTitleAndDescription() throws Exception {
        // The URL track is not yet in the cache, so the dialog falls back to the playlist's title
        // and description only.
        AlertDialog dialog = infoDialog(cell(startWithUrlTrack("/sound.wav"), 1));
        assertEquals("Moo", shadowOf(dialog).getTitle().toString());
        assertEquals("A cow", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aFailingReadShowsAToast() throws Exception {
        // Reading metadata for the crow source throws, so the long press must end in a toast
        // instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, crow), new IllegalArgumentException());
        cell(start(4), 0).performLongClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
