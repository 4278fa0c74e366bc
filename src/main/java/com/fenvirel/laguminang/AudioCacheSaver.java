/*
 * Persists a registered cache map to the app's files folder on the worker thread and reports SAVED
 * or ERROR by local broadcast. A name with no registered map counts as ERROR. enterForeground is
 * shared with AudioCacheUpdater, and each save shows a foreground notification before writing and
 * removes it after the broadcast.
 */
package com.fenvirel.laguminang;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder. It is started
 * with startForegroundService, so it enters the foreground itself while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so each service has its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On the channel AudioCacheService creates; before API 26 nothing is needed.
     */
    static void enterForeground(Service service, int id) {
        // From API 26 a service started with startForegroundService must call startForeground soon
        // after it starts. Older versions skip the notification.
        if (Build.VERSION.SDK_INT >= 26) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Called before any file work, so the foreground requirement is met even when the save
        // fails or ends quickly.
        enterForeground(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.fenvirel.laguminang.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvirel.laguminang.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification; the next queued intent shows it again.
        stopForeground(true);
    }
}
