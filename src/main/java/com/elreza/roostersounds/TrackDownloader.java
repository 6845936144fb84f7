/*
 * Lets the player ask AudioCacheService for track downloads by uri, and reports each outcome to
 * the listener given for that uri. The constructor starts and binds the service and registers a
 * local broadcast receiver; requests made before the binding is ready wait in a list and are sent
 * once it connects. A success comes from a DOWNLOADED or ALREADY_IN_CACHE broadcast matched by its
 * from-uri. A failure takes two broadcasts: a STATUS_CHANGE to ERROR that names the uri, then an
 * ERROR whose file extra becomes the message. Each listener is removed once told, and unbind
 * releases the receiver and the binding.
 */
package com.elreza.roostersounds;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's client of AudioCacheService: it asks the cache for tracks and tells each track's
 * listener how its download ends.
 */
class TrackDownloader {
    /** Status code of a failed download. */
    static final int STATUS_ERROR = -1;
    /** Status code when there is no network connection. */
    static final int STATUS_NO_CONNECTION = -3;

    interface DownloadListener {
        void onComplete(TrackResult result);

        void onStatus(String message, int code);
    }

    private static final String CACHE_FILENAME = "audio_cache.json";
    private static final String BROADCAST_STATUS_CHANGE = "com.elreza.roostersounds.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_STATUS = "com.elreza.roostersounds.extra.STATUS";

    private final Context context;
    /**
     * One listener per uri: a second download of the same uri replaces the first listener, which
     * then hears nothing.
     */
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    /** Tracks asked for before the cache service was bound. */
    private final List<String> waiting = new ArrayList<>();
    private CacheController cache;
    /** The uri whose download has just failed; the cache's ERROR broadcast that follows names no uri. */
    private String failedUri;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the service runs in the same process and returns a
            // ServiceBinder. The cache file is selected before the waiting requests are sent, so
            // they use it.
            cache = ((ServiceBinder<CacheController>) binder).getService();
            cache.selectCache(CACHE_FILENAME);
            for (String uri : waiting) {
                request(uri);
            }
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_STATUS_CHANGE.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
                // Only an ERROR for a uri this object is waiting on is remembered; other statuses
                // and uris it is not waiting on are ignored.
                if (listeners.containsKey(uri) && CacheItem.CacheItemStatus.ERROR.name().equals(intent.getStringExtra(EXTRA_STATUS))) {
                    failedUri = uri;
                }
            } else if (AudioCacheService.BROADCAST_ERROR.equals(action)) {
                if (failedUri != null) {
                    // The ERROR broadcast's file extra becomes the message. failedUri is then
                    // cleared, so a later ERROR with no status change before it is ignored.
                    fail(failedUri, intent.getStringExtra(AudioCacheService.EXTRA_FILE), STATUS_ERROR);
                    failedUri = null;
                }
            } else {
                // Any other action reaching here is DOWNLOADED or ALREADY_IN_CACHE, both carrying
                // the from-uri and the local path; a uri not being waited on gives a null listener
                // and is ignored.
                String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                DownloadListener listener = listeners.remove(uri);
                if (listener != null) {
                    listener.onComplete(new TrackResult(uri, intent.getStringExtra(FileDownloader.EXTRA_TO_PATH), true));
                }
            }
        }
    };

    /** Starts and binds the cache service. */
    TrackDownloader(Context context) {
        this.context = context;
        Intent service = new Intent(AudioCacheService.ACTION_START, null, context, AudioCacheService.class);
        context.startService(service);
        context.bindService(service, connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    void download(String uri, DownloadListener listener) {
        listeners.put(uri, listener);
        if (cache != null) {
            request(uri);
        } else {
            waiting.add(uri);
        }
    }

    private void request(String uri) {
        // A false from downloadFile is reported as no network connection.
        if (!cache.downloadFile(uri)) {
            fail(uri, context.getString(R.string.no_connection), STATUS_NO_CONNECTION);
        }
    }

    private void fail(String uri, String message, int code) {
        DownloadListener listener = listeners.remove(uri);
        // onStatus comes before onComplete, so the listener has the message by the time it learns
        // that the download failed.
        listener.onStatus(message, code);
        listener.onComplete(new TrackResult(uri, null, false));
    }

    /** Stops following the cache; called when the player is destroyed. */
    void unbind() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }
}
