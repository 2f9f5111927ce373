/*
 * Runs as a started service that saves HTTP downloads to files and reports each step as a local
 * broadcast. onStartCommand either sets the cancel flag of a waiting or running download, or
 * registers a new flag in downloads and queues download on the single worker thread, so requests
 * run one after another. download writes to a .part file and checks the flag between reads. It
 * moves the file onto the target path only on success. Every broadcast carries the request's URL,
 * target path and cache file name, so receivers can tell which request it answers.
 */
package com.evdatro.kpopringtoneoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a file on a worker thread, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR. A CANCEL action stops the named download at once,
 * whether it runs or waits.
 */
public class FileDownloader extends Service {
    private static final String P = "com.evdatro.kpopringtoneoffline.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = P + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = P + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = P + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = P + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PROGRESS_BYTES = P + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = P + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    /**
     * PROGRESS goes out once at least this many bytes have arrived since the last report, so a 1
     * MB file sends about 16 reports plus the final one.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** URLs asked for and not yet finished, each with its cancel flag. */
    private final Map<String, boolean[]> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel only sets the flag, which the worker reads before it starts and after each
        // read. A URL with no entry in downloads is ignored.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            boolean[] cancelled = url != null ? downloads.get(url) : null;
            if (cancelled != null) {
                cancelled[0] = true;
            }
            return START_NOT_STICKY;
        }
        if (url == null) {
            return START_NOT_STICKY;
        }
        // A one-element array is a mutable flag shared with the worker. A second request for the
        // same URL replaces the map entry, so a later cancel reaches only the newest request.
        final boolean[] cancelled = new boolean[1];
        downloads.put(url, cancelled);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent, url, cancelled);
                // The two-argument remove deletes the entry only while it still holds this
                // request's flag, so a newer request for the same URL keeps its own entry.
                downloads.remove(url, cancelled);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Flags every unfinished download, so the running one stops after its next read. shutdown
        // still runs queued tasks, but each of them reports CANCELLED at once.
        for (boolean[] cancelled : downloads.values()) {
            cancelled[0] = true;
        }
        worker.shutdown();
        super.onDestroy();
    }

    private void download(Intent request, String url, boolean[] cancelled) {
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        if (cancelled[0]) {
            send(request, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set, and DOWNLOADED is sent
        // without any network access.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(request, "DOWNLOADED", request);
            return;
        }
        send(request, "DOWNLOADING", null);
        // Bytes land in the .part file first, so the target path never holds a half-written
        // download.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted. A 404, for example, sends ERROR "HTTP 404" with the server's
            // reason phrase, before any .part file exists.
            if (code != HttpURLConnection.HTTP_OK) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // Parameters after ';' are dropped and case is folded, so "Audio/MPEG; x=1" is
                // matched as "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase();
                if (refused.contains(mime)) {
                    error(request, "Unacceptable content type " + mime);
                    return;
                }
            }
            // getContentLength gives -1 when no length is sent, and PROGRESS then reports a total
            // of -1 until the final report.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // A cancel takes effect within one 8 KB read, and the bytes just read are not
                    // written.
                    if (cancelled[0]) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP_BYTES) {
                        reported = done;
                        progress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled[0]) {
                partial.delete();
                send(request, "CANCELLED", null);
                return;
            }
            // When the length was unknown, the final report uses the byte count as the total, for
            // example 300000 of 300000.
            progress(request, done, total > 0 ? total : done);
            // renameTo returns false rather than throwing. Raising an IOException sends this case
            // through the same cleanup and ERROR broadcast as network failures.
            if (!partial.renameTo(target)) {
                throw new IOException("cannot move the download to " + toPath);
            }
            send(request, "DOWNLOADED", request);
        } catch (IOException e) {
            partial.delete();
            error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent broadcast = new Intent(BROADCAST + "PROGRESS");
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, done);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcast(request, broadcast);
    }

    private void error(Intent request, String message) {
        Intent broadcast = new Intent(BROADCAST + "ERROR");
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(request, broadcast);
    }

    /** Sends an outcome; DOWNLOADED carries every extra of the request. */
    private void send(Intent request, String outcome, Intent extras) {
        Intent broadcast = new Intent(BROADCAST + outcome);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        broadcast(request, broadcast);
    }

    private void broadcast(Intent request, Intent broadcast) {
        // A receiver matches only if its filter lists CATEGORY_DEFAULT, since every category on a
        // broadcast must appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
