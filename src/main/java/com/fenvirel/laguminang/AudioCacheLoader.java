/*
 * Restores a saved cache file from the app's files folder into the map that AudioCacheService
 * keeps under the same name. It runs one request at a time on the IntentService worker thread and
 * announces the outcome as a local broadcast, which receivers match by the action's suffix.
 */
package com.fenvirel.laguminang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into the map registered under that name, registering a new one
 * when none is. MERGE_AND_DELETE goes back as it came, for AudioCacheService to act on.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
        // Stays FILE_NOT_FOUND unless the file exists; a failed read turns it into ERROR.
        String result = "FILE_NOT_FOUND";
        File file = getFileStreamPath(filename);
        if (file.exists()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A map created here starts with no delete listener, so entries it evicts while
                // reading are not reported to anyone.
                cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                AudioCacheService.registerCacheMap(filename, cacheMap);
            }
            try {
                // Entries are added on top of those the map already holds, so a registered map
                // ends up with its own entries plus the file's.
                cacheMap.readFrom(file);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result is appended to the action, so a receiver filters on, for example, the action
        // ending in broadcast.LOADED.
        Intent broadcast = new Intent("com.fenvirel.laguminang.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvirel.laguminang.extra.FILENAME", filename);
        broadcast.putExtra("com.fenvirel.laguminang.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fenvirel.laguminang.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
