/*
 * Runs one request at a time on the IntentService worker thread. onStartCommand runs on the main
 * thread before a request is queued, so a CANCEL marks its uri in the shared set at once. The
 * worker checks the set before connecting and after each chunk it reads. The CANCEL request itself
 * is queued too, and when the worker reaches it, it clears the mark. Whatever the outcome, a
 * failed transfer removes the target file.
 */
package com.elreza.roostersounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S). Each broadcast, DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED, carries the request's extras. A CANCEL for a uri is taken at
 * once in onStartCommand and stops its download, queued or running.
 */
public class FileDownloader extends IntentService {
    static final String EXTRA_FROM_URI = "com.elreza.roostersounds.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.elreza.roostersounds.extra.TO_PATH";
    private static final String ACTION_CANCEL = "com.elreza.roostersounds.FileDownloader.action.CANCEL";

    /**
     * Written on the main thread and read on the worker, hence the synchronized set.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The intent is still passed to super, so the CANCEL also takes its place in the
            // queue.
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // the downloads queued before this cancel have been handled
            cancelledUris.remove(uri);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            // A download cancelled while queued throws here. It sends CANCELLED without ever
            // sending DOWNLOADING.
            if (cancelledUris.contains(uri)) {
                throw new InterruptedIOException(uri);
            }
            send(broadcast("DOWNLOADING", intent));
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.elreza.roostersounds.extra.ACCEPT_HEADER"));
            // Any code but 200 is an error, with a message such as "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.elreza.roostersounds.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before comparing, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException(type);
            }
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // A chunk read after a cancel is dropped without being written.
                    if (cancelledUris.contains(uri)) {
                        throw new InterruptedIOException(uri);
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // One broadcast goes out per chunk of up to 65536 bytes, carrying the running
                    // total. For example, 200000 bytes take at least four broadcasts, the last one
                    // carrying 200000.
                    send(broadcast("PROGRESS", intent)
                            .putExtra("com.elreza.roostersounds.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.elreza.roostersounds.extra.TOTAL_BYTES", total));
                }
            }
            send(broadcast("DOWNLOADED", intent));
        } catch (IOException e) {
            file.delete();
            // The set is checked at the time of the failure, so an error that comes after a cancel
            // is also reported as CANCELLED.
            send(cancelledUris.contains(uri) ? broadcast("CANCELLED", intent)
                    : broadcast("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                            getString(R.string.download_failed, e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String event, Intent request) {
        // Copying the request's extras sends FROM_URI and TO_PATH back with every event.
        Intent broadcast = new Intent("com.elreza.roostersounds.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast.putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
