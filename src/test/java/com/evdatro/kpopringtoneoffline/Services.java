package com.evdatro.kpopringtoneoffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for started services in tests: each intent the app starts is handed to
 * one created instance of its service, except for the classes left out, whose intents are kept.
 */
class Services {
    private final Map<String, Service> running = new HashMap<>();
    private final List<String> leftOut = new ArrayList<>();
    /** Services bound with an intent that has no action: such an intent only binds. */
    private final List<String> boundWithoutAction = new ArrayList<>();
    final List<Intent> kept = new ArrayList<>();
    private int startId;

    /**
     * Drops what an earlier test left in static fields: LocalBroadcastManager's instance with its
     * receivers, and the cache maps registered under the index names.
     */
    static void reset() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : new String[]{"audio_cache.dat", "Audio595570_cache.dat", "Audio595576_cache.dat",
                "Audio595579_cache.dat", "Audio596580_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    Services leaveOut(Class<?> serviceClass) {
        leftOut.add(serviceClass.getName());
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        Service service = running.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /**
     * Binding the service with an intent of one of these actions (null: none) gives the one
     * instance this runner holds, as the system would.
     */
    Services bindable(Class<? extends Service> serviceClass, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : actions) {
            if (action == null) {
                boundWithoutAction.add(serviceClass.getName());
            }
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), get(serviceClass).onBind(intent));
        }
        return this;
    }

    /** Delivers the intents started so far and runs the main looper's due work. */
    @SuppressWarnings("unchecked")
    void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (leftOut.contains(name)) {
                kept.add(intent);
                continue;
            }
            // Robolectric lists the intents a service is bound with among the started ones
            if (intent.getAction() == null && boundWithoutAction.contains(name)) {
                continue;
            }
            get((Class<? extends Service>) Class.forName(name)).onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers and waits, for up to ten seconds, until the condition holds. */
    void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            deliver();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }
}
