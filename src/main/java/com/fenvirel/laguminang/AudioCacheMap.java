/*
 * Tracks the download state of each source URI: its path, cached flag, status and progress.
 * Setters create missing entries through item(), which goes through put() and so may evict the
 * first-inserted entries and delete their files. Getters return defaults instead of creating
 * entries. mergeFrom copies another map in, and writeTo and readFrom persist the entries as
 * tab-separated lines. Status changes and evictions are reported to the two listeners.
 */
package com.fenvirel.laguminang;

import android.net.Uri;
import android.os.Environment;

import com.fenvirel.laguminang.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The cache entries keyed by source URI, oldest first. Past maxSize entries the oldest one is
 * dropped and its file deleted. The services read and write it from their worker threads too, so
 * every access holds the map's lock; listeners are called without it where they can be.
 */
public class AudioCacheMap {
    /**
     * deleted is false only when the file still exists after the delete attempt.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * Stands for "no map yet"; a service replaces it with one of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called after the lock is released, and only when setStatus actually changes the value.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * With 0, as EMPTY uses, every put evicts at once: the entry just inserted is the first one
     * and is removed straight away.
     */
    private final int maxSize;
    /**
     * Insertion-ordered, not access-ordered, so putting an existing key keeps its old position and
     * reads never move an entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Only called with the lock held. An unknown key gets a new entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    /**
     * Only called with the lock held. A file that is already gone counts as deleted.
     */
    private void put(CacheItem item) {
        items.put(item.key, item);
        // The iterator is taken after the insert, so its removals are valid and it walks from the
        // first-inserted entry.
        Iterator<CacheItem> oldest = items.values().iterator();
        while (items.size() > maxSize) {
            CacheItem dropped = oldest.next();
            oldest.remove();
            // Entries with an empty path own no file, so they are dropped without a delete or
            // callback.
            if (dropped.path.length() > 0) {
                File file = new File(dropped.path);
                // delete() returns false for a missing file; the exists() check makes that case
                // report true.
                boolean deleted = file.delete() || !file.exists();
                // Copied into a local because the volatile field may be replaced by another thread
                // between the null check and the call.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(dropped.key, dropped.path, deleted);
                }
            }
        }
    }

    public void setStatus(String key, CacheStatus status) {
        CacheStatus previous;
        // Only the read and the write are locked; the listener is called after the lock is
        // released, so it may call back into the map.
        synchronized (this) {
            CacheItem item = item(key);
            previous = item.status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        // Setting the same status twice notifies only once.
        if (previous != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The two setters take the lock separately, so another thread may see the new progress before
     * the new status.
     */
    public void setProgressStatus(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        // null is stored as the empty path, which put treats as having no file to delete.
        item(key).path = path != null ? path : "";
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as not cached and is not added.
        return item != null && item.cached;
    }

    /**
     * A downloaded entry is ready as well: nothing is under way for it.
     */
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.status == CacheStatus.READY || item.status == CacheStatus.DOWNLOADED);
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty path and is not added.
        return item != null ? item.path : "";
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns the stored object itself, not a copy; only an unknown key gets a fresh empty
        // item.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's cache folder on external storage, which Android names without a Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fenvirel.laguminang/cache/audio").getAbsolutePath();
    }

    /**
     * The same URI always gets the same name; the extension of its last segment is kept.
     */
    public String getDownloadPath(String key) {
        // Example: for a key ending in /a/song.mp3 the segment is song.mp3 and the extension .mp3.
        // A segment like .hidden has its dot at 0 and keeps no extension, and a key with no path
        // gives a null segment and no extension.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot > 0 ? segment.substring(dot) : "";
        // nameUUIDFromBytes gives a name-based UUID that depends only on the key's UTF-8 bytes.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The other map's entries are copied into this one and replace those of the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<>();
        // The copies are taken under the other map's lock and inserted under this one, so the two
        // locks are never held together.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem copy = new CacheItem(item.key);
                copy.path = item.path;
                copy.cached = item.cached;
                copy.status = item.status;
                copy.progress = item.progress;
                copies.add(copy);
            }
        }
        synchronized (this) {
            for (CacheItem copy : copies) {
                // Each put may evict, so merging more than maxSize entries keeps only the last
                // ones copied.
                put(copy);
            }
        }
    }

    /**
     * One line an entry: key, path, cached, status and progress, separated by tabs. The file is
     * replaced whole, so a failed write leaves the old one.
     */
    synchronized void writeTo(File file) throws IOException {
        // The entries are written to a sibling file first, and that file is then renamed over the
        // target.
        File temp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            for (CacheItem item : items.values()) {
                // A key or path must not contain a tab or newline, because readFrom splits each
                // line on these characters.
                out.write(item.key + "\t" + item.path + "\t" + item.cached + "\t" + item.status.name()
                        + "\t" + item.progress + "\n");
            }
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * Adds the entries written by writeTo; a missing file throws FileNotFoundException.
     */
    void readFrom(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps trailing empty strings, so a line always gives one more field
                // than it has tabs.
                String[] fields = line.split("\t", -1);
                // A short line, an unknown status name or a bad boolean or number is rethrown as
                // IOException and ends the read. Entries from earlier lines stay in the map.
                try {
                    CacheItem item = new CacheItem(fields[0]);
                    item.path = fields[1];
                    item.cached = Boolean.parseBoolean(fields[2]);
                    item.status = CacheStatus.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                    // The lock is taken once per line, so other threads can use the map between
                    // entries while the file is being read.
                    synchronized (this) {
                        put(item);
                    }
                } catch (RuntimeException e) {
                    throw new IOException("Malformed cache entry: " + line, e);
                }
            }
        }
    }
}
