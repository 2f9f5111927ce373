/*
 * Saves one cache index per request. onHandleIntent looks up the map AudioCacheService holds under
 * the FILENAME extra and writes it to the app's internal file of that name. A local broadcast
 * ending in SAVED, CANCELLED or ERROR then carries the file name. A name with no registered map,
 * or a failed write, gives ERROR.
 */
package com.evdatro.kpopringtoneoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a cache file name to that file, on a worker
 * thread and as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.evdatro.kpopringtoneoffline.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground on each start command, before the request is queued, keeps the
        // process alive while the write is pending; the notification id is the class name's hash.
        startForeground(getClass().getName().hashCode(), AudioCacheUpdater.buildNotification(this));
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
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String outcome = "ERROR";
        if (cancelled) {
            outcome = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                outcome = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
