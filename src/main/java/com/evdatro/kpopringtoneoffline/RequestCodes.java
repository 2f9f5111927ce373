package com.evdatro.kpopringtoneoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that each PendingIntent the app makes is a distinct one. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
