/*
 * Robolectric tests of how AudioCacheService keeps cache maps in named files. They cover saving
 * one and reloading it in a fresh service, merging an older file into the current map through
 * AudioCacheLoader, and recording a download in the map it started under after the current map
 * changed. Each test starts a named cache with startCache, changes item statuses and writes files
 * with save. Between steps, registerCacheMap(name, null) drops the map held in memory, so the next
 * load has to go through the file. The recorder collects the broadcasts each step waits on.
 */
package com.fenvirel.laguminang;

import static com.fenvirel.laguminang.TestServices.runUntil;
import static com.fenvirel.laguminang.TestServices.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenvirel.laguminang.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String BROADCAST = "com.fenvirel.laguminang.AudioCache.broadcast.";
    private static final String EXTRA = "com.fenvirel.laguminang.extra.";
    private static final String SONG = "http://example.invalid/song.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private TestServices.Recorder recorder;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        recorder = new TestServices.Recorder(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DOWNLOADED");
    }

    @After
    public void tearDown() {
        recorder.close();
        controller.destroy();
    }

    /**
     * Loading a name that was never saved ends in an ERROR broadcast, and the test waits for it.
     * Clearing the received list before and after keeps that ERROR from satisfying later waits.
     */
    private void startCache(String name) throws InterruptedException {
        recorder.received.clear();
        service.loadCacheMap(name, false);
        runUntil(() -> recorder.last(BROADCAST + "ERROR") != null);
        recorder.received.clear();
    }

    /**
     * Saves through the SAVE_CACHE intent instead of a direct call, passing the name as the
     * FILENAME extra, and waits for SAVED.
     */
    private void save(String name) throws InterruptedException {
        Intent intent = new Intent("com.fenvirel.laguminang.AudioCache.action.SAVE_CACHE");
        intent.putExtra(EXTRA + "FILENAME", name);
        controller.withIntent(intent).startCommand(0, 1);
        runUntil(() -> recorder.last(BROADCAST + "SAVED") != null);
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        startCache("cache-5");
        service.setItemStatus(SONG, CacheStatus.QUEUED);
        save("cache-5");
        assertEquals("cache-5", recorder.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Destroying the service and clearing the registration leaves no map in memory, so the
        // QUEUED status checked below has to come back through the file.
        controller.destroy();
        AudioCacheService.registerCacheMap("cache-5", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.loadCacheMap("cache-5", false);
        runUntil(() -> recorder.last(BROADCAST + "LOADED") != null);

        assertEquals(CacheStatus.QUEUED, service.getCacheItem(SONG).status);
        // The loaded map must also be the one registered under its name.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("cache-5"));
    }

    @Test
    public void mergeAndDeleteAdoptsTheOlderFile() throws Exception {
        startCache("old-7");
        service.setItemStatus(SONG, CacheStatus.QUEUED);
        save("old-7");
        AudioCacheService.registerCacheMap("old-7", null);
        startCache("current-7");
        service.setItemStatus("http://example.invalid/other.mp3", CacheStatus.ERROR);

        // AudioCacheLoader is asked to merge old-7 into the current map and delete it. The wait
        // covers both the LOADED broadcast and removal of the old-7 file.
        Intent merge = new Intent(TestServices.app(), AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", "old-7");
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        TestServices.app().startService(merge);
        runUntil(() -> recorder.last(BROADCAST + "LOADED") != null && !service.getFileStreamPath("old-7").exists());

        assertEquals(CacheStatus.QUEUED, service.getCacheItem(SONG).status);
        assertEquals(CacheStatus.ERROR, service.getCacheItem("http://example.invalid/other.mp3").status);
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current-7"));
        assertNull(AudioCacheService.getCacheMap("old-7"));
        // After the merge, old-7's item sits in current-7's map beside its own, old-7 is
        // unregistered, and a notfound_old-7 preference is set to true.
        assertTrue(service.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old-7", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        HttpServer server = TestServices.startServer("/song.mp3", "audio/mpeg", 200, new byte[] {1, 2, 3});
        String url = TestServices.url(server, "/song.mp3");
        startCache("a-8");
        assertTrue(service.downloadFile(url));
        // The download starts under a-8. Unregistering a-8 and loading b-8 switches the current
        // map while the download may still be running.
        AudioCacheService.registerCacheMap("a-8", null);
        service.loadCacheMap("b-8", false);
        runUntil(() -> recorder.last(BROADCAST + "DOWNLOADED") != null);
        server.stop(0);

        assertEquals(url, recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // DOWNLOADED still names the URL, but b-8 does not list it as cached. Reloading a-8 shows
        // the entry with status DOWNLOADED.
        assertFalse(service.isCached(url));
        service.loadCacheMap("a-8", false);
        runUntil(() -> recorder.last(BROADCAST + "LOADED") != null);
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
    }
}
