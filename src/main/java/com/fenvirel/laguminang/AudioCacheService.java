/*
 * Keeps an in-memory map from source URIs to cached audio files and runs separate worker services
 * that download files and that load, save or update the map's backing file, then turns their local
 * broadcasts into map changes and its own AudioCache broadcasts. The active map is cacheMap, named
 * by currentCacheName; a static registry keyed by file name holds maps so that instances can be
 * found again by name. Downloads are tracked twice: pendingDownloads holds the URIs in flight and
 * activeDownloads counts foreground notifications, and the count reaching zero triggers a save and
 * leaves the foreground. lastChangeTime and lastSaveTime decide whether the map needs saving.
 * onCreate must run first, because it sets broadcastManager and registers the four receivers that
 * drive every later step.
 */
package com.fenvirel.laguminang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fenvirel.laguminang.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the LocalBinder from onBind and call its public
 * methods; started clients send action intents handled by onStartCommand. Both paths end in the
 * same download, delete, load and save methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Capacity argument for each AudioCacheMap this service creates; getMaxCacheSize exposes it to
     * code that builds maps elsewhere.
     */
    private static final int MAX_CACHE_SIZE = 1024;
    /**
     * Static, so registered maps outlive any one service instance; created lazily by
     * registerCacheMap and keyed by cache file name, with entries kept until removed by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the active map belongs to; empty until loadCacheMap runs. Each
     * download is tagged with it, so the downloader receiver can tell events for this map from
     * events for a map switched away from.
     */
    String currentCacheName = "";

    /**
     * Stamped by every status change and by completed loads; compared with lastSaveTime in
     * hasPendingChanges.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file named in savingFileName.
     */
    private long lastSaveTime;

    /**
     * File names whose loader or saver was started and has not reported back; an empty string
     * means none. They stop a second worker for the same name and filter out results for any other
     * name.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * A file whose load waits for the running save; each saver outcome starts its loader when this
     * is non-empty.
     */
    private String pendingFileName = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Built once and reused, so progress updates change the same builder and notification rather
     * than making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * One increment per startForegroundNotification call, one decrement per counted end of a
     * download; at zero the service saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight; set back to null whenever it empties, so every reader checks
     * for null first.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast carrying a
     * localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Starting map; onCreate replaces it if it is null or the shared EMPTY instance, and
     * loadCacheMap or a merging load later swaps it out.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
    LocalBroadcastManager broadcastManager;

    /**
     * Optional extra listener that receives each status change after the internal one has handled
     * it.
     */
    private StatusListener statusListener;
    /**
     * Attached to every map this service makes active. Stamping lastChangeTime is what makes
     * hasPendingChanges true, so any status change leads to a later save; the change is then
     * broadcast as STATUS_CHANGE with the status name and the key.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String from, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvirel.laguminang.extra.STATUS", status.name());
            intent.putExtra("com.fenvirel.laguminang.extra.FILE", from);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(from, status);
            }
        }
    };

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Each call adds one to activeDownloads and reposts under a fixed id, so repeated calls
     * replace one notification rather than stacking. Each call needs a matching decrement in a
     * receiver, or the service stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for key, and a null or empty key is ignored; the backing
     * ConcurrentHashMap is created on first use.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Writes a boolean flag under "notfound_" plus the given name into the private
     * "AudioCacheService" preferences; apply writes to disk in the background. A null or empty
     * name does nothing.
     */
    private static void markNotFound(Context context, String hash) {
        if (hash != null && hash.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + hash, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, and the map is placed in the static registry under
     * that name before the saver starts. A repeat request for the name already saving is skipped.
     * A request for another name overwrites savingFileName, so the saver receiver then ignores the
     * earlier save's result.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0 && cacheMap != null && !key.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(key, cacheMap);
            intent.putExtra("com.fenvirel.laguminang.extra.FILENAME", key);
            savingFileName = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty key, before any map is registered, or when no map is
     * registered under key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap cacheMap = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(key);
            }
        }
        return cacheMap;
    }

    /**
     * Saves under currentCacheName only when something changed since the last confirmed save; with
     * an empty name startSaver ignores the call.
     */
    private void saveCurrentCache() {
        if (hasPendingChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the requested file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromFile, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.laguminang.extra.FROM_URI", fromFile);
        intent.putExtra("com.fenvirel.laguminang.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a status change at time 1000 after a save confirmed at 900 gives true; once SAVED
     * arrives at 1200 it is false again until the next change.
     */
    private boolean hasPendingChanges() { // not thread safe
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel made in onCreate on Android O and later. The notification is
     * ongoing, shows no time and alerts once, so later progress updates through the same builder
     * make no further sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per URI, so adding the same URI again is harmless; the set is
     * recreated here after a receiver nulls it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Unlike saveCurrentCache, starts a save of the active map under the given name whether or not
     * anything changed.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * This and the two setters below forward to the active map and do nothing once onDestroy has
     * set cacheMap to null.
     */
    public final void updateProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void updateProgressStatus(String fromUri, int progress, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Reports a finished download; the map was already updated by the caller.
     */
    final void broadcastDownloaded(String fromFile, String toFile) {
        // NOTE: just broadcast, no other actions here
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.laguminang.extra.FROM_URI", fromFile);
        intent.putExtra("com.fenvirel.laguminang.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under filename, a fresh empty map becomes active at once, is
     * registered under that name, and a loader is started to read the file. A registered map is
     * reused instead: it gets this service's listeners, is merged with the current map when
     * mergeWithCurrent is set and the two differ, and becomes active. Either way currentCacheName
     * switches, so downloads tagged with the old name stop counting as current.
     */
    final void loadCacheMap(String filename, boolean mergeWithCurrent) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), deleteListener);
            this.cacheMap.statusListener = internalStatusListener;
            AudioCacheService.registerCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = internalStatusListener;
            if (mergeWithCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentCacheName = filename;
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started;
     * returns false for a null or empty URI, with no map, or when the network is unavailable and
     * the file is not usable from cache.
     */
    public final boolean download(String fromFile, boolean overwrite, boolean autoplay, PendingIntent onFinishedIntent) {
        // A second request for a pending URI returns true without a second downloader or a second
        // notification count.
        if (isPending(fromFile)) {
            return true;
        }
        if (cacheMap != null && fromFile != null && fromFile.length() > 0) {
            // With overwrite false, a ready entry whose file still exists is reported
            // ALREADY_IN_CACHE and set to READY; if the file is gone, the code falls through and
            // downloads again.
            if (!overwrite && cacheMap.isReady(fromFile)) {
                String toFile = cacheMap.getFilePath(fromFile);
                if (new File(toFile).exists()) {
                    cacheMap.setStatus(fromFile, CacheStatus.READY);
                    broadcastAlreadyInCache(fromFile, toFile);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Posting the notification and counting the download happen before the downloader
                // starts, so a terminal event for this URI always finds a count to decrement.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(fromFile, CacheStatus.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // The path must be set before TO_PATH is filled in below, since getFilePath reads
                // back what setPath just stored.
                cacheMap.setPath(fromFile, cacheMap.getDownloadPath(fromFile));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fenvirel.laguminang.extra.FROM_URI", fromFile);
                intent.putExtra("com.fenvirel.laguminang.extra.TO_PATH", cacheMap.getFilePath(fromFile));
                intent.putExtra("com.fenvirel.laguminang.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fenvirel.laguminang.extra.AUTOPLAY", autoplay);
                // The receivers compare this tag with currentCacheName to decide whether the
                // result belongs to the active map.
                intent.putExtra("com.fenvirel.laguminang.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.fenvirel.laguminang.extra.TIMESTAMP", System.currentTimeMillis());
                if (onFinishedIntent != null) {
                    intent.putExtra("com.fenvirel.laguminang.extra.AUTOPLAY_INTENT", onFinishedIntent);
                }
                // The downloader is told not to overwrite whatever the overwrite argument was;
                // that argument only decides whether the cache check above is skipped.
                intent.putExtra("com.fenvirel.laguminang.extra.OVERWRITE", false);
                // Audio is requested through the Accept header, and an HTML response is listed as
                // unacceptable to the downloader.
                ArrayList<String> unacceptableFileTypes = new ArrayList<>();
                unacceptableFileTypes.add("text/html");
                intent.putStringArrayListExtra("com.fenvirel.laguminang.extra.UNACCEPTABLE_MIME_TYPES", unacceptableFileTypes);
                startService(intent);
                // Marked pending only after the downloader start, so the isPending check at the
                // top covers later requests for the same URI.
                addPendingDownload(fromFile);
                return true;
            }
        }
        return false;
    }

    /**
     * Empty string when no map is active.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * A loader already running for the same name is not started again. A pending load for this
     * name is cleared, because it is now under way.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenvirel.laguminang.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Reports a finished delete with the source key and the removed path.
     */
    final void broadcastDeleted(String fromFile, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.laguminang.extra.FROM_URI", fromFile);
        intent.putExtra("com.fenvirel.laguminang.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Generic error with an empty FILE extra, used when no message or key is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.laguminang.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying the key and a message; the delete listener and the delete callback use it.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.laguminang.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.fenvirel.laguminang.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromFile) {
        return pendingDownloads != null && fromFile != null && pendingDownloads.contains(fromFile);
    }

    /**
     * Plain download: cache check on, no autoplay, no completion intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a ready entry is acted on, and only when NetworkChecker reports a network. An existing
     * file is removed in the background by FileDeleteTask, and its callback clears the cached
     * flag, sets READY and broadcasts. A file already missing is marked not cached at once, with
     * no broadcast. The method returns true for any ready entry, including one whose stored path
     * is empty.
     */
    public final boolean delete(String fromFile) {
        if (cacheMap != null && fromFile != null && fromFile.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cacheMap.isReady(fromFile)) {
                    final String cachedPath = cacheMap.getFilePath(fromFile);
                    if (cachedPath != null && cachedPath.length() > 0) {
                        if (new File(cachedPath).exists()) {
                            final String key = fromFile;
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheStatus.READY);
                                        broadcastDeleted(key, cachedPath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachedPath));
                                    }
                                }
                            }).execute(cachedPath);
                        } else {
                            cacheMap.setCached(fromFile, false);
                            cacheMap.setStatus(fromFile, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getCacheItem(String fromFile) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromFile);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * This and the lookups below return false or an empty string once no map is active.
     */
    public final boolean isCached(String fromFile) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromFile);
        }
        return false;
    }

    public final boolean isReady(String fromFile) {
        if (cacheMap != null) {
            return cacheMap.isReady(fromFile);
        }
        return false;
    }

    public final String getCachePath(String fromFile) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromFile);
        }
        return "";
    }

    public final String getFileName(String fromFile) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromFile);
        }
        return "";
    }

    /**
     * Sent after a load, or after a merge-and-delete, has made a map active.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.laguminang.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.laguminang.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this same service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything can broadcast, including status changes from the map below.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, light or vibration, so
            // progress notifications stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY placeholder is replaced by a real map so that status changes and
        // downloads have somewhere to go.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), deleteListener);
        }
        // Without this listener, status changes would not stamp lastChangeTime and nothing would
        // ever be saved.
        cacheMap.statusListener = internalStatusListener;

        // Each receiver is registered once per instance and unregistered in onDestroy. Registering
        // the saver and loader receivers also resets their in-flight names, so no stale name can
        // match a result.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.laguminang.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvirel.laguminang.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvirel.laguminang.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvirel.laguminang.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.laguminang.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.laguminang.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvirel.laguminang.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.laguminang.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.laguminang.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvirel.laguminang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvirel.laguminang.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.laguminang.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.laguminang.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvirel.laguminang.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.laguminang.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no worker result can reach this object while it is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveCurrentCache below stops startSaver's duplicate
            // guard from blocking the final save; its result is no longer received.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a last save of the active map if it changed since the last confirmed save.
        saveCurrentCache();
        if (cacheMap != null) {
            // The map may stay in the static registry, so it is detached from this dead service's
            // listeners before the reference is dropped.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent must carry an action, since the action is read and compared directly.
        String action = intent.getAction();
        if (action.equals("com.fenvirel.laguminang.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.fenvirel.laguminang.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentCacheName; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) &&
                currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            // With ONLY_IF_CHANGED set, the save happens only when hasPendingChanges is true;
            // without it the map is saved unconditionally.
            if (!intent.getBooleanExtra("com.fenvirel.laguminang.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.fenvirel.laguminang.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            // Same fallback as SAVE_CACHE; an empty name is ignored by startLoader.
            startLoader(filename);
        } else if (action.equals("com.fenvirel.laguminang.AudioCache.action.SET_ITEM")) {
            // ignored
        } else if (action.equals("com.fenvirel.laguminang.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.fenvirel.laguminang.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fenvirel.laguminang.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fenvirel.laguminang.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.fenvirel.laguminang.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.fenvirel.laguminang.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.fenvirel.laguminang.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart this service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Mirrors the downloader's lifecycle into the active map's statuses, rebroadcasts it under
     * AudioCache actions, updates the progress notification, and on DOWNLOADED, CANCELLED or ERROR
     * releases a pending URI and its notification count. Downloads tagged with another cache file
     * are passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.AUDIO_CACHE_FILENAME");
            // Decided once per event. An event counts when its cache file is the current one, or
            // when the current map already holds the URI as cached; a cancel or an error also
            // counts while the URI is pending.
            boolean isCurrentCache = filename != null && filename.equals(currentCacheName);

            // A download that counts is marked DOWNLOADING and made pending again, so its later
            // terminal event decrements activeDownloads.
            if ("com.fenvirel.laguminang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.laguminang.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.isCached(fromUri))) {
                    String toFile = intent.getStringExtra("com.fenvirel.laguminang.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent bintent = new Intent();
                    bintent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.DOWNLOADING");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.fenvirel.laguminang.extra.FROM_URI", fromUri);
                    bintent.putExtra("com.fenvirel.laguminang.extra.TO_PATH", toFile);
                    broadcastManager.sendBroadcast(bintent);
                }
            }

            if ("com.fenvirel.laguminang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.laguminang.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Both this branch and the updater branch below can run for one event: when
                    // the tag is another file but the active map holds the URI as cached, the
                    // active map is updated and the other file gets an updater as well.
                    if (isCurrentCache || cacheMap.isCached(fromUri)) {
                        String toFile = intent.getStringExtra("com.fenvirel.laguminang.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        // The caller's PendingIntent runs only when autoplay was requested; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.fenvirel.laguminang.extra.AUTOPLAY", false)) {
                            PendingIntent onAutoplayIntent = intent.getParcelableExtra("com.fenvirel.laguminang.extra.AUTOPLAY_INTENT");
                            if (onAutoplayIntent != null) {
                                try {
                                    onAutoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Doing nothing here 'cause we just can't do anything
                                    // else if broadcast fails
                                }
                            }
                        }
                        // Read before the URI leaves pendingDownloads, since after removal
                        // isPending would report false.
                        boolean fileSaved = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toFile);
                        // Only a counted download releases a notification count. At zero the
                        // counter is clamped, the map is saved if it changed, and
                        // stopForeground(true) also removes the notification.
                        if (fileSaved) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belonged to another cache file, so AudioCacheUpdater gets every
                    // original extra plus the file name, KEY and PATH, to record the result in
                    // that file's map. Nothing is sent unless all three are non-empty.
                    if (!isCurrentCache) {
                        String toFile = intent.getStringExtra("com.fenvirel.laguminang.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toFile != null && !toFile.isEmpty()) {
                            Intent updater = new Intent("com.fenvirel.laguminang.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.fenvirel.laguminang.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.fenvirel.laguminang.extra.KEY", fromUri);
                            updater.putExtra("com.fenvirel.laguminang.extra.PATH", toFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            if ("com.fenvirel.laguminang.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromFile = intent.getStringExtra("com.fenvirel.laguminang.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (isCurrentCache || cacheMap.isCached(fromFile)) {
                        long progressBytes = intent.getLongExtra("com.fenvirel.laguminang.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.fenvirel.laguminang.extra.TOTAL_BYTES", 0);

                        String toFile = intent.getStringExtra("com.fenvirel.laguminang.extra.TO_PATH");
                        // show only the last path segment
                        String displayName = "";
                        if (toFile != null) {
                            displayName = toFile;
                            // Example: "/data/audio/track.mp3" gives "track.mp3"; a backslash is
                            // looked for only when the path has no slash, and a path with neither
                            // is shown whole.
                            int p = displayName.lastIndexOf('/');
                            if (p < 0) {
                                p = displayName.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                displayName = displayName.substring(p + 1);
                            }
                        }

                        // Posted under the same id as startForeground, so the foreground
                        // notification is updated in place. Byte counts are narrowed to int
                        // because setProgress takes ints.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.fenvirel.laguminang.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromFile = intent.getStringExtra("com.fenvirel.laguminang.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    // A download still pending from a cache switched away from ends here too; only
                    // the current map's own entries take the status.
                    if (isCurrentCache || cacheMap.isCached(fromFile) || isPending(fromFile)) {
                        if (isCurrentCache || cacheMap.isCached(fromFile)) {
                            cacheMap.setStatus(fromFile, CacheStatus.CANCELLED);
                        }
                        // Read before removal, as in the DOWNLOADED branch.
                        boolean fileCancelled = isCurrentCache || isPending(fromFile);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromFile);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Same release rule as a finished download: one count per counted URI,
                        // then save and leave the foreground at zero.
                        if (fileCancelled) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.fenvirel.laguminang.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromFile = intent.getStringExtra("com.fenvirel.laguminang.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    // A download still pending from a cache switched away from ends here too; only
                    // the current map's own entries take the status.
                    if (isCurrentCache || cacheMap.isCached(fromFile) || isPending(fromFile)) {
                        if (isCurrentCache || cacheMap.isCached(fromFile)) {
                            cacheMap.setStatus(fromFile, CacheStatus.ERROR);
                        }
                        String errorMessage = intent.getStringExtra("com.fenvirel.laguminang.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded in an ERROR broadcast without a FILE
                        // extra; otherwise broadcastError sends one with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent bintent = new Intent();
                            bintent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.ERROR");
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bintent.putExtra("com.fenvirel.laguminang.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(bintent);
                        } else {
                            broadcastError();
                        }
                        // Read before removal, as in the other terminal branches.
                        boolean fileFailed = isCurrentCache || isPending(fromFile);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromFile);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (fileFailed) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the name in savingFileName are acted on, so a save replaced by a later
     * startSaver for another name is ignored. Every accepted outcome clears savingFileName and
     * then starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvirel.laguminang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Confirms the save; hasPendingChanges stays false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent bintent = new Intent();
                    bintent.setAction("com.fenvirel.laguminang.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.fenvirel.laguminang.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bintent);
                    savingFileName = "";

                    // savingFileName is cleared first, so the started load cannot be confused with
                    // a running save.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.fenvirel.laguminang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.fenvirel.laguminang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED for the current name makes the loaded map active. A
     * LOADED with MERGE_AND_DELETE folds another file's map into the active one and removes that
     * file. Cancellations and errors are reported only for the name in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvirel.laguminang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.fenvirel.laguminang.extra.MERGE_AND_DELETE", false)) {
                        // delete data and file if it's previously loaded outgoing cacheMap
                        boolean invalidated = false;
                        // Nothing happens when the name is the current one or no map is registered
                        // under it, and then no LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentCacheName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = internalStatusListener;
                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null) {
                                    // The active map's entries are merged into the loaded map,
                                    // which then becomes active and is registered under
                                    // currentCacheName, so the name stays and the contents combine
                                    // both maps.
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                AudioCacheService.registerCacheMap(currentCacheName, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; that file is deleted in the background and the
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                final String cachedPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }).execute(cachedPath);
                                }
                                // After its file is deleted, the outgoing file is flagged not
                                // found in preferences and dropped from the registry.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 &&
                                        cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                invalidated = true;
                            }
                        }
                        if (invalidated) {
                            // Stamping the change makes the merged map count as unsaved, so the
                            // next save writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentCacheName)) {
                            // loadingFileName still equals filename at this point, so if no map is
                            // registered under it, loadCacheMap's call to startLoader is stopped
                            // by the duplicate guard and no second load begins.
                            loadCacheMap(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, after the LOADED broadcast, so the guard above stays
                            // in force during loadCacheMap.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.fenvirel.laguminang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.fenvirel.laguminang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
                // With MERGE_AND_DELETE a missing file is only flagged in preferences and no error
                // is broadcast; a null name is ignored by markNotFound.
                if (intent.getBooleanExtra("com.fenvirel.laguminang.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.fenvirel.laguminang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.laguminang.extra.FILENAME");
                // Loader errors during a merge-and-delete are dropped silently.
                if (!intent.getBooleanExtra("com.fenvirel.laguminang.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with a cache file other than the
     * active one. A pending URI releases its pending entry and notification count just as a
     * downloader terminal event would.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvirel.laguminang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromFile = intent.getStringExtra("com.fenvirel.laguminang.extra.KEY");
                if (fromFile != null && fromFile.length() > 0) {
                    String toFile = intent.getStringExtra("com.fenvirel.laguminang.extra.PATH");
                    // The autoplay request travels in the extras copied to the updater, so
                    // playback starts only after the other file's map has recorded the download.
                    if (intent.getBooleanExtra("com.fenvirel.laguminang.extra.AUTOPLAY", false)) {
                        PendingIntent onAutoplayIntent = intent.getParcelableExtra("com.fenvirel.laguminang.extra.AUTOPLAY_INTENT");
                        if (onAutoplayIntent != null) {
                            try {
                                onAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Doing nothing here 'cause we just can't do anything
                                // else if broadcast fails
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the URI was pending; only a pending
                    // URI releases a notification count, and only it can trigger the save and the
                    // stop of the foreground.
                    if (isPending(fromFile)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromFile);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromFile, toFile);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromFile, toFile);
                    }
                }
            } else if ("com.fenvirel.laguminang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromFile = intent.getStringExtra("com.fenvirel.laguminang.extra.KEY");
                // A cancelled update releases its pending entry and count without any broadcast.
                if (fromFile != null && fromFile.length() > 0 && isPending(fromFile)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromFile);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.fenvirel.laguminang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromFile = intent.getStringExtra("com.fenvirel.laguminang.extra.KEY");
                // A failed update is handled like a cancelled one: the count is released and no
                // error is broadcast.
                if (fromFile != null && fromFile.length() > 0 && isPending(fromFile)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromFile);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
