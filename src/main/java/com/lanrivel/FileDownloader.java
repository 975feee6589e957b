/*
 * Runs as an IntentService that downloads a uri to a path. onStartCommand records cancel requests
 * right away on the main thread, while onHandleIntent handles download requests one at a time on
 * the worker thread. Each download checks the shared cancelTimes map before it starts and again
 * after every read. It writes into a .part file and renames that file into place on success. Every
 * outcome goes out as a local broadcast built by reply(), which echoes the request's identifying
 * extras so receivers can tell which request an event belongs to.
 */
package com.lanrivel;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one start after another on a worker thread, and reports it with
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR broadcasts. A CANCEL start cancels
 * the queued or running download of its uri requested no later than its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /** The latest cancel time of each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name is given to IntentService for its worker thread; the system creates services
     * through this public no-argument constructor.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here on the main thread, so that it reaches the download running on the worker.
        if ("com.lanrivel.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.lanrivel.extra.FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP takes the current time, so it covers every request of
                // that uri made up to now. A later cancel for the same uri replaces the earlier
                // time.
                cancelTimes.put(uri, intent.getLongExtra("com.lanrivel.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still enters the work queue; onHandleIntent drops it there because it
        // carries an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are download requests; a cancel (or any other action)
        // ends here after onStartCommand has already recorded it.
        if (intent.getAction() != null) return;
        String uri = intent.getStringExtra("com.lanrivel.extra.FROM_URI");
        String path = intent.getStringExtra("com.lanrivel.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, which is at or below any cancel time taken from the
        // clock, so any such cancel of its uri stops it.
        long timestamp = intent.getLongExtra("com.lanrivel.extra.TIMESTAMP", 0);
        // Checked before any network work, so a cancel that arrived while this request waited in
        // the queue produces CANCELLED without a DOWNLOADING event first.
        if (isCancelled(uri, timestamp)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));

        // The data goes to a ".part" file first, so a cancelled or failed download leaves no file.
        File file = new File(path);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE an existing target file becomes an ERROR before any connection is
            // opened; the catch below deletes only the .part file and leaves the existing target
            // alone.
            if (!intent.getBooleanExtra("com.lanrivel.extra.OVERWRITE", false) && file.exists()) {
                throw new IOException("File exists: " + path);
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.lanrivel.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any status other than 200, including 206 or a
            // redirect the connection did not follow, is turned into an IOException and therefore
            // an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanrivel.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" is cut at ';', trimmed and
            // lower-cased to "audio/mpeg" before the lookup, so entries in the list must be lower
            // case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }

            // getContentLength returns -1 when the length is unknown; clamping it makes
            // TOTAL_BYTES 0 in that case.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read of up to 16 KB, so a cancel takes effect within one
                    // buffer; the bytes from that last read are not written.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Sends at most one PROGRESS every 500 ms. lastProgressTime starts at 0, so
                    // the first chunk is always reported; chunks read in the last interval before
                    // the end may go unreported before DOWNLOADED.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra("com.lanrivel.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.lanrivel.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // The try-with-resources block has closed both streams by this point, so the .part
            // file is complete, or about to be deleted, before any rename.
            if (cancelled) {
                part.delete();
                send(reply(intent, "CANCELLED"));
            } else if (part.renameTo(file)) {
                send(reply(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + path);
            }
        } catch (IOException e) {
            // Every failure path removes the partial file. The message falls back to toString()
            // because an IOException may carry a null message.
            part.delete();
            Intent error = reply(intent, "ERROR");
            error.putExtra("com.lanrivel.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally {
            // Runs after success, cancel and error alike; connection is still null only when the
            // failure came before openConnection, such as an existing target file.
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        // A download counts as cancelled when a cancel for its uri was recorded at or after its
        // request time: a request at 1000 is stopped by a cancel at 1000 or 1200, while a request
        // at 1300 is not stopped by a cancel at 1200. Entries are never removed, so the latest
        // time keeps applying to later requests for that uri.
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * A broadcast of the event that echoes the request's cache filename, uri, path and autoplay.
     */
    private Intent reply(Intent request, String event) {
        // The action is the prefix plus the event name, for example
        // "com.lanrivel.FileDownloader.broadcast.PROGRESS"; receivers filter on these exact
        // strings.
        Intent reply = new Intent("com.lanrivel.FileDownloader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.lanrivel.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.lanrivel.extra.AUDIO_CACHE_FILENAME"));
        reply.putExtra("com.lanrivel.extra.FROM_URI", request.getStringExtra("com.lanrivel.extra.FROM_URI"));
        reply.putExtra("com.lanrivel.extra.TO_PATH", request.getStringExtra("com.lanrivel.extra.TO_PATH"));
        reply.putExtra("com.lanrivel.extra.AUTOPLAY", request.getBooleanExtra("com.lanrivel.extra.AUTOPLAY", false));
        // The autoplay PendingIntent is passed back unchanged, or as null when the request had
        // none, so it comes back with every event of that request.
        PendingIntent autoplayIntent = request.getParcelableExtra("com.lanrivel.extra.AUTOPLAY_INTENT");
        reply.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", autoplayIntent);
        return reply;
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered with it inside this app
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
