package com.evdatro.kpopringtoneoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the network is up, and the user's audio cache settings. */
public class ConnectionState {
    private static final String PREFS_NAME = "com.evdatro.kpopringtoneoffline.AudioCacheSettings";
    private static final String CACHE_ENABLED = "CACHE_ENABLED";
    private static final String QUEUE_ENABLED = "QUEUE_ENABLED";

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) KpopRingtoneApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    private static SharedPreferences settings() {
        return KpopRingtoneApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Whether downloaded tracks are kept; on unless turned off. */
    public static boolean isCacheEnabled() {
        return settings().getBoolean(CACHE_ENABLED, true);
    }

    /** Whether downloads left queued are started again; on unless turned off. */
    public static boolean isQueueEnabled() {
        return settings().getBoolean(QUEUE_ENABLED, true);
    }
}
