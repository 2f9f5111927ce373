/*
 * Handles only SET_DOWNLOADED requests. The entry for the KEY extra, in the cache file named by
 * AUDIO_CACHE_FILENAME, gets the PATH file, is pinned and marked DOWNLOADED, and the map is
 * written back. The map comes from AudioCacheService when one is registered under that name.
 * Otherwise it is read from the file, or started empty when the file does not exist. Every handled
 * request ends with a local broadcast whose action ends in SAVED, CANCELLED or ERROR and which
 * carries all of the request's extras.
 */
package com.evdatro.kpopringtoneoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the service's current one: the entry is
 * pinned and DOWNLOADED at its path, and the file saved again. Runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.evdatro.kpopringtoneoffline.";
    static final String ACTION_SET_DOWNLOADED = P + "AudioCacheUpdater.action.SET_DOWNLOADED";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** The notification the cache's foreground helpers show, on the channel AudioCacheService made. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.status_downloading))
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground before the request is queued keeps the process alive while the
        // file is updated.
        startForeground(getClass().getName().hashCode(), buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        String outcome = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the entry goes into a fresh map, and writing
                    // that map creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                // Each setter adds the key if it is new. setState also tells the map's status
                // listener of a changed state; a registered service map may have one, while a map
                // read from the file has none.
                map.setFilePath(key, path);
                map.setPinned(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
                outcome = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(P + "AudioCacheUpdater.broadcast." + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the result to its key, path and file
        // name.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
