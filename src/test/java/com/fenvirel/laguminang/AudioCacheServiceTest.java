/*
 * Robolectric tests of AudioCacheService downloads, deletions, status broadcasts and its size
 * limit, run against a local HTTP server. setUp serves a 200 KiB audio body at /song.mp3 and a
 * short text/html body at /page.mp3, so one URL downloads and one is refused by content type;
 * /missing.mp3 is expected to fail with HTTP 404. Work starts either through intents on the
 * controller or through direct calls. Each test waits on broadcasts gathered by the recorder
 * before checking files, the cache map and the foreground state.
 */
package com.fenvirel.laguminang;

import static com.fenvirel.laguminang.TestServices.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.fenvirel.laguminang.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.fenvirel.laguminang.AudioCache.broadcast.";
    private static final String EXTRA = "com.fenvirel.laguminang.extra.";
    /**
     * 200 * 1024 = 204800 bytes. setUp sets byte 7 to 42 so the body compared after download is
     * not all zeros.
     */
    private static final byte[] AUDIO = new byte[200 * 1024];

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private TestServices.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        AUDIO[7] = 42;
        server = TestServices.startServer("/song.mp3", "audio/mpeg", 200, AUDIO);
        TestServices.serve(server, "/page.mp3", "text/html; charset=utf-8", 200, "<p".getBytes());
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        recorder = new TestServices.Recorder(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        recorder.close();
        controller.destroy();
        server.stop(0);
    }

    /**
     * Waits for a DOWNLOADED broadcast, then reads the path the service now maps the URL to.
     */
    private String downloaded(String url) throws InterruptedException {
        runUntil(() -> recorder.last(BROADCAST + "DOWNLOADED") != null);
        return service.getCachePath(url);
    }

    @Test
    public void downloadActionFetchesIntoCacheAndAutoplays() throws Exception {
        String url = TestServices.url(server, "/song.mp3");
        // An immutable pending broadcast for the service to fire because AUTOPLAY is set. It shows
        // up as the first broadcast sent through the application.
        PendingIntent autoplay = PendingIntent.getBroadcast(service, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent("com.fenvirel.laguminang.AudioCache.action.DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        controller.withIntent(intent).startCommand(0, 1);
        // Right after the start command, the service has posted a foreground notification for the
        // download.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        String path = downloaded(url);
        assertNotNull(recorder.last(BROADCAST + "DOWNLOADING"));
        assertEquals(path, recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        // The autoplay intent was sent, and once the download ended the service left the
        // foreground.
        assertEquals("autoplay", shadowOf(TestServices.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL is still accepted. It answers with ALREADY_IN_CACHE
        // carrying the same path, sets the item to READY, starts no service and stays out of the
        // foreground.
        assertTrue(service.downloadFile(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, recorder.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getCacheItem(url).status);
        assertNull(shadowOf(TestServices.app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeOrFailedRequestEndsInError() throws Exception {
        String page = TestServices.url(server, "/page.mp3");
        String missing = TestServices.url(server, "/missing.mp3");
        // Both requests are accepted up front. The refusal by content type and the 404 only show
        // later, as ERROR status on each item.
        assertTrue(service.downloadFile(page));
        assertTrue(service.downloadFile(missing));
        runUntil(() -> service.getCacheItem(page).status == CacheStatus.ERROR
                && service.getCacheItem(missing).status == CacheStatus.ERROR);

        // Gathers every ERROR message so the assertion text shows what arrived if either reason is
        // missing.
        String errors = "";
        for (Intent error : recorder.received) {
            if (error.getAction().equals(BROADCAST + "ERROR")) {
                errors += error.getStringExtra(EXTRA + "ERROR_MESSAGE") + "\n";
            }
        }
        assertTrue(errors, errors.contains("text/html") && errors.contains("HTTP 404"));
        // A failed download leaves no file at the cache path, nothing marked cached and no
        // DOWNLOADED broadcast.
        assertFalse(new File(service.getCachePath(page)).exists());
        assertFalse(new File(service.getCachePath(missing)).exists());
        assertFalse(service.isCached(page));
        assertNull(recorder.last(BROADCAST + "DOWNLOADED"));

        // Fails after the current cache was switched: still ends, and the service leaves the foreground.
        assertTrue(service.downloadFile(missing));
        service.loadCacheMap("other-cache", false);
        runUntil(() -> !service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
        String url = TestServices.url(server, "/song.mp3");
        Intent intent = new Intent("com.fenvirel.laguminang.AudioCache.action.DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", url);
        controller.withIntent(intent).startCommand(0, 1);
        String path = downloaded(url);

        Intent delete = new Intent("com.fenvirel.laguminang.AudioCache.action.DELETE");
        delete.putExtra(EXTRA + "FROM_URI", url);
        controller.withIntent(delete).startCommand(0, 2);
        runUntil(() -> recorder.last(BROADCAST + "DELETED") != null);

        assertEquals(path, recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Deleting removes the file and the cached mark but keeps the item ready.
        assertTrue(service.isReady(url));
    }

    @Test
    public void deleteThatFailsReportsTheFile() throws Exception {
        // A folder with a child inside is not removed by a plain file delete. Mapping the URL
        // straight to it through cacheMap.setPath makes the deletion fail.
        File folder = new File(TestServices.app().getFilesDir(), "not-a-file");
        assertTrue(new File(folder, "inside").mkdirs());
        service.cacheMap.setPath("http://example.invalid/a.mp3", folder.getPath());

        // delete returns true for the accepted request even though the removal fails. The failure
        // arrives as an ERROR naming the folder's path, and the folder stays.
        assertTrue(service.delete("http://example.invalid/a.mp3"));
        runUntil(() -> recorder.last(BROADCAST + "ERROR") != null);

        assertEquals("Unable to delete file " + folder.getPath(),
                recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(folder.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statusChangesAreBroadcastAndQueried() {
        String url = "http://example.invalid/music/b.ogg";
        // Reached through its LocalBinder rather than the controller, as a bound client would
        // reach it.
        AudioCacheService service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        service.setItemStatus(url, CacheStatus.QUEUED);
        service.updateProgressStatus(url, 30, CacheStatus.DOWNLOADING);
        service.setItemStatus(url, CacheStatus.DOWNLOADING);
        shadowOf(Looper.getMainLooper()).idle();

        // Three calls give exactly two broadcasts, the last a STATUS_CHANGE to DOWNLOADING, while
        // the progress of 30 stays stored on the item.
        assertEquals(2, recorder.received.size());
        Intent last = recorder.last(BROADCAST + "STATUS_CHANGE");
        assertEquals("DOWNLOADING", last.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, last.getStringExtra(EXTRA + "FILE"));
        assertEquals(30, service.getCacheItem(url).progress);
        assertFalse(service.isReady(url));
        // A URL the map has never seen gives an empty path and an item with the status of
        // CacheItem.empty(), not null.
        assertEquals("", service.getCachePath("http://example.invalid/unknown"));
        assertEquals(CacheItem.empty().status, service.getCacheItem("http://example.invalid/unknown").status);
    }

    @Test
    public void cachePastItsLimitDropsTheOldestFile() throws Exception {
        String url = TestServices.url(server, "/song.mp3");
        assertTrue(service.downloadFile(url));
        String path = downloaded(url);

        // After the one download, getMaxCacheSize() more entries push the map one past its limit:
        // for a limit of N that is N + 1 entries. The oldest, the downloaded song, is the one
        // dropped.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); ++i) {
            service.setCached("http://example.invalid/" + i, false);
        }
        runUntil(() -> recorder.last(BROADCAST + "DELETED") != null);

        assertEquals(url, recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertEquals("", service.getCachePath(url));
        // The first added entry survives, so eviction took the oldest item and not the next one.
        assertEquals("http://example.invalid/0", service.getCacheItem("http://example.invalid/0").key);
    }
}
