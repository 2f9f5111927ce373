/*
 * Loads one cache index file per request. onHandleIntent reads the file named in the FILENAME
 * extra and hands the map to AudioCacheService under that name. It then sends a local broadcast
 * whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The broadcast carries back the
 * file name and the merge-and-delete flag unchanged, so its receiver knows what to do with the
 * loaded map.
 */
package com.evdatro.kpopringtoneoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a new map on a worker thread and registers it with
 * AudioCacheService before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.evdatro.kpopringtoneoffline.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = P + "extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile; a read that finishes after
     * it is set is dropped, not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String outcome;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
