package com.elreza.roostersounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.elreza.roostersounds.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The extra keys that download broadcasts carry, spelled out here by their string values.
     */
    private static final String FROM_URI = "com.elreza.roostersounds.extra.FROM_URI";
    private static final String TO_PATH = "com.elreza.roostersounds.extra.TO_PATH";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Host host = new Host();
    /**
     * Set in a field initializer, so each test method gets a fresh service, since JUnit 4 makes a
     * new test object for each method.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private final HttpServer server;

    public AudioCacheServiceTest() throws Exception {
        server = Host.serve();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Writes a cache file that holds the uri as cached at the path. */
    private void writeCache(String filename, String uri, String path) throws Exception {
        // Capacity 10 and no listener; setFlag marks the uri as cached at the path before the map
        // is written.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setTargetPath(uri, path);
        map.setFlag(uri, true);
        map.write(app, filename);
    }

    @Test
    public void downloadFileBringsTheServedBytesIntoTheCache() throws Exception {
        List<Intent> downloaded = Host.record(AudioCacheService.BROADCAST_DOWNLOADED);
        List<Intent> changes = Host.record("com.elreza.roostersounds.AudioCache.broadcast.STATUS_CHANGE");
        String uri = Host.url(server, "/sound.wav");
        cache.selectCache("cache.json");
        // true means the request was accepted; the transfer runs on the service's worker, so the
        // test waits for the DOWNLOADED broadcast.
        assertTrue(cache.downloadFile(uri));
        host.runUntil(() -> !downloaded.isEmpty());

        assertEquals(uri, downloaded.get(0).getStringExtra(FROM_URI));
        String path = downloaded.get(0).getStringExtra(TO_PATH);
        assertArrayEquals(Host.SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        List<String> statuses = new ArrayList<>();
        for (Intent change : changes) {
            statuses.add(change.getStringExtra("com.elreza.roostersounds.extra.STATUS"));
        }
        // Exactly these three status changes, once each and in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        List<Intent> already = Host.record(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        // A second request for a cached uri is answered with ALREADY_IN_CACHE carrying the same
        // path instead of a new download, and by then the service has left the foreground.
        assertTrue(cache.downloadFile(uri));
        host.runUntil(() -> !already.isEmpty());
        assertEquals(path, already.get(0).getStringExtra(TO_PATH));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notFoundAndRefusedTypesEndInError() throws Exception {
        List<Intent> errors = Host.record(AudioCacheService.BROADCAST_ERROR);
        cache.selectCache("errors.json");
        // That first ERROR is errors.get(0), which is why the per-uri messages are read at indexes
        // 1 and 2.
        host.runUntil(() -> errors.size() == 1); // the cache file is not there yet
        // A 404 and a text/html response both must end in ERROR status with no file left at the
        // target path.
        for (String uri : new String[] {Host.url(server, "/missing.wav"), Host.url(server, "/page.html")}) {
            int before = errors.size();
            cache.downloadFile(uri);
            host.runUntil(() -> errors.size() > before);
            assertEquals(CacheItemStatus.ERROR, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        // The ERROR broadcast's file extra carries the reason: the status code for the missing
        // path and the content type for the web page.
        assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
        assertTrue(errors.get(2).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        CountDownLatch resume = new CountDownLatch(1);
        // Sends one copy of the sound, then blocks until resume is released before the second
        // copy, so the download can be caught in the middle of the transfer.
        server.createContext("/slow.wav", exchange -> {
            exchange.sendResponseHeaders(200, 2 * Host.SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(Host.SOUND);
                out.flush();
                resume.await();
                out.write(Host.SOUND);
            } catch (Exception e) {
                // the client has gone
            }
        });
        String uri = Host.url(server, "/slow.wav");
        List<Intent> progress = Host.record("com.elreza.roostersounds.FileDownloader.broadcast.PROGRESS");
        cache.downloadFile(uri);
        host.runUntil(() -> !progress.isEmpty());
        // Cancelled after the first PROGRESS broadcast while the server still holds the rest; one
        // looper pass runs before resume is released, so the cancel is in place before the body
        // can finish.
        cache.cancelDownload(uri);
        host.runUntil(() -> true);
        resume.countDown();
        // The item must end CANCELLED, with its partial file removed.
        host.runUntil(() -> cache.getCacheItem(uri).status == CacheItemStatus.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        List<Intent> downloaded = Host.record(AudioCacheService.BROADCAST_DOWNLOADED);
        String uri = Host.url(server, "/sound.wav");
        cache.selectCache("first.json");
        // The download starts under first.json but finishes after second.json is selected. It must
        // be recorded in first.json's file and not in the current cache, and the PendingIntent's
        // activity must be started.
        cache.startDownload(uri, false, true, PendingIntent.getActivity(app, 0,
                new Intent(app, Audioplayer_1589838142_3a3a8a73df.class), PendingIntent.FLAG_IMMUTABLE));
        cache.selectCache("second.json");
        host.runUntil(() -> !downloaded.isEmpty());

        assertFalse(cache.isCached(uri));
        assertTrue(AudioCacheMap.read(app, "first.json").contains(uri));
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // one that fails lets go of the foreground hold too
        cache.selectCache("first.json");
        // Selecting first.json before the request ties this failing download to that file, as with
        // the one above.
        cache.downloadFile(Host.url(server, "/missing.wav"));
        cache.selectCache("second.json");
        host.runUntil(() -> shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void selectCacheSavesTheOldOneAndLoadsTheNew() throws Exception {
        writeCache("one.json", "http://a/one.wav", "/one.wav");
        writeCache("two.json", "http://a/two.wav", "/two.wav");
        List<Intent> loaded = Host.record("com.elreza.roostersounds.AudioCache.broadcast.LOADED");
        List<Intent> saved = Host.record(AudioCacheService.BROADCAST_SAVED);
        // Set before any cache is selected; after one.json loads this flag is still there beside
        // the loaded entry, so loading merges into the entries already held.
        cache.setItemFlag("http://a/early.wav", true);
        cache.selectCache("one.json");
        host.runUntil(() -> loaded.size() == 1);
        assertTrue(cache.isCached("http://a/one.wav"));
        assertTrue(cache.isCached("http://a/early.wav"));

        cache.setItemStatus("http://a/new.wav", CacheItemStatus.QUEUED);
        // Selecting two.json first saves one.json with the QUEUED entry added, then replaces the
        // held entries with two.json's, so one.wav is no longer cached.
        cache.selectCache("two.json");
        host.runUntil(() -> loaded.size() == 2 && saved.size() == 1);
        assertEquals("two.json", loaded.get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isCached("http://a/two.wav"));
        assertFalse(cache.isCached("http://a/one.wav"));
        assertTrue(AudioCacheMap.read(app, "one.json").hasItem("http://a/new.wav"));

        writeCache("two.json", "http://a/three.wav", "/three.wav");
        // ACTION_LOAD_CACHE reloads the current file and picks up three.wav, which was written
        // into two.json outside the service.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        host.runUntil(() -> loaded.size() == 3);
        assertTrue(cache.isCached("http://a/three.wav"));
    }

    @Test
    public void saveCacheWritesOnlyWhenChanged() throws Exception {
        List<Intent> saved = Host.record(AudioCacheService.BROADCAST_SAVED);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "saved.json")
                .putExtra("com.elreza.roostersounds.extra.ONLY_IF_CHANGED", true);
        cache.setItemStatus("http://a/one.wav", CacheItemStatus.QUEUED);
        // With ONLY_IF_CHANGED the service writes only when entries changed since the last save.
        cache.onStartCommand(save, 0, 1);
        Thread.sleep(2);
        cache.setItemStatus("http://a/two.wav", CacheItemStatus.QUEUED); // while the save is in flight
        host.runUntil(() -> saved.size() == 1);
        // Only one.wav is asserted, because two.wav may be added after the save has taken its
        // entries.
        assertTrue(AudioCacheMap.read(app, "saved.json").hasItem("http://a/one.wav"));

        // The second save writes because two.wav changed the entries during the first save; the
        // third, with nothing changed since, must start no service.
        cache.onStartCommand(save, 0, 2);
        host.runUntil(() -> saved.size() == 2);
        cache.onStartCommand(save, 0, 3);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteCacheFileDeletesItOrResetsAGoneOne() throws Exception {
        List<Intent> deleted = Host.record(AudioCacheService.BROADCAST_DELETED);
        cache.selectCache("delete.json");
        File file = new File(app.getFilesDir(), "sound.wav");
        Files.write(file.toPath(), Host.SOUND);
        // findCache gives the map behind delete.json, which lets the test point the uri at a real
        // file.
        AudioCacheService.findCache("delete.json").setTargetPath("http://a/sound.wav", file.getPath());
        cache.setItemFlag("http://a/sound.wav", true);
        // Deleting removes the file, clears the cached flag and sends one DELETED broadcast.
        assertTrue(cache.deleteCacheFile("http://a/sound.wav"));
        host.runUntil(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isCached("http://a/sound.wav"));

        cache.setItemFlag("http://a/sound.wav", true);
        // With the file already gone, deleting still returns true and resets the entry but sends
        // no second DELETED broadcast.
        assertTrue(cache.deleteCacheFile("http://a/sound.wav"));
        host.runUntil(() -> true);
        assertFalse(cache.isCached("http://a/sound.wav"));
        assertEquals(1, deleted.size());
    }

    @Test
    public void mergeAndDeleteCacheTakesItsEntriesAndDeletesIt() throws Exception {
        writeCache("old.json", "http://a/old.wav", "/old.wav");
        List<Intent> loaded = Host.record("com.elreza.roostersounds.AudioCache.broadcast.LOADED");
        cache.selectCache("merge.json");
        cache.setItemFlag("http://a/current.wav", true);
        // old.json's entries are added to the current cache without losing current.wav, and
        // old.json is then deleted.
        cache.mergeAndDeleteCache("old.json");
        File old = app.getFileStreamPath("old.json");
        host.runUntil(() -> !loaded.isEmpty() && !old.exists());
        assertTrue(cache.isCached("http://a/old.wav"));
        assertTrue(cache.isCached("http://a/current.wav"));
    }

    @Test
    public void aMissingCacheFileIsNotFound() throws Exception {
        List<Intent> notFound = Host.record("com.elreza.roostersounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        cache.selectCache("none.json");
        host.runUntil(() -> !notFound.isEmpty());
        assertEquals("none.json", notFound.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void theSizeBoundDropsTheOldestEntryAndItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 2; the listener records the file name and success of each deletion of a dropped
        // entry's file.
        AudioCacheMap map = new AudioCacheMap(2, (filename, filepath, success) -> told.add(filename + " " + success));
        File oldest = new File(app.getFilesDir(), "oldest.wav");
        Files.write(oldest.toPath(), Host.SOUND);
        map.setTargetPath("http://a/oldest.wav", oldest.getPath());
        map.setTargetPath("http://a/second.wav", "/second.wav");
        // getItem counts as a use, so oldest.wav becomes the most recently used and adding
        // third.wav drops second.wav instead.
        map.getItem("http://a/oldest.wav");
        map.setTargetPath("http://a/third.wav", "/third.wav");
        assertTrue(map.hasItem("http://a/oldest.wav"));
        assertFalse(map.hasItem("http://a/second.wav"));

        // oldest.wav is now the least recently used, so adding a fourth entry drops it and deletes
        // its file, which the listener reports once as a success.
        map.setTargetPath("http://a/fourth.wav", "/fourth.wav");
        host.runUntil(() -> !told.isEmpty());
        assertFalse(oldest.exists());
        assertEquals(List.of("oldest.wav true"), told);
    }
}
