package com.evdatro.kpopringtoneoffline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that have no context of their own
 * (ConnectionState, AudioCacheMap, Playlist's folder expansion).
 */
public class KpopRingtoneApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
