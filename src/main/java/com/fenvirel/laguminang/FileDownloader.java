/*
 * Downloads one URL per intent on the IntentService worker thread and reports the transfer as
 * local broadcasts: DOWNLOADING first, then PROGRESS at intervals, and finally DOWNLOADED or
 * ERROR. An existing target is reused unless OVERWRITE is set. The response must be 2xx and must
 * not have a rejected MIME type. A failure at any step ends in ERROR with a message extra.
 */
package com.fenvirel.laguminang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH on its worker thread, one request at a time. Every
 * broadcast carries the request's extras back. The body goes to a ".part" file first, so TO_PATH
 * only ever holds a whole download.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.fenvirel.laguminang.extra.";
    private static final String BROADCAST_PREFIX = "com.fenvirel.laguminang.FileDownloader.broadcast.";
    /**
     * A PROGRESS broadcast goes out once at least 64 KiB have arrived since the previous one.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcast(Intent request, String event, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first and the event's extras after them, so an event extra
        // replaces a request extra of the same key.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
        extras.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
        broadcast(request, "PROGRESS", extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        broadcast(intent, "DOWNLOADING", null);
        // An existing file is reported as DOWNLOADED at once, with no network access and no
        // PROGRESS broadcast.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }

        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails the request. For example, 404 gives the message
            // "HTTP 404 for" followed by the URI.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the rejected types must be
            // listed in lower case. A missing header gives an empty type.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
            }

            // getContentLength returns -1 when the length is unknown, so a TOTAL_BYTES of 0 means
            // the server gave no length.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long reportedBytes = 0;
            // If the folders cannot be created, the failure shows up as the IOException from
            // opening the part file.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Example: when every read fills the 8192-byte buffer, the first report comes
                    // after 8 reads, at 65536 bytes.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP) {
                        broadcastProgress(intent, progressBytes, totalBytes);
                        reportedBytes = progressBytes;
                    }
                }
            }
            // A final report always goes out, so a download smaller than the step still gets one
            // PROGRESS with the full count.
            broadcastProgress(intent, progressBytes, totalBytes);
            // The rename happens only after both streams are closed, so the target never holds
            // partial data.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // The partial file is removed on any failure, including a failed rename. A target that
            // was about to be overwritten stays as it was.
            part.delete();
            Intent extras = new Intent();
            // Some IOExceptions have no message; toString then gives at least the exception's
            // class name.
            extras.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(intent, "ERROR", extras);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
