/*
 * Marks one URI as downloaded in a named cache file. It uses the registered map when there is one,
 * otherwise builds a map just for this request from the file, then updates the entry and writes
 * the whole map back. The outcome goes out as SAVED or ERROR, under a foreground notification
 * shown through AudioCacheSaver.enterForeground.
 */
package com.fenvirel.laguminang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvirel.laguminang.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY at PATH, cached and
 * DOWNLOADED, in the map registered under AUDIO_CACHE_FILENAME, else in the file's own content.
 * Its result carries the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (intent == null || !"com.fenvirel.laguminang.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenvirel.laguminang.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A map built here is never registered, so it lives only for this request.
                cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                // A missing file starts the cache empty instead of failing.
                if (file.exists()) {
                    cacheMap.readFrom(file);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.fenvirel.laguminang.extra.PATH"));
            cacheMap.setCached(key, true);
            // Set last, after the path and cached flag, so a status listener on a registered map
            // sees the complete entry.
            cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
            // The registered map is written whole, including entries this request did not touch.
            cacheMap.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.fenvirel.laguminang.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers get back the key, path and cache file name they
        // sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
