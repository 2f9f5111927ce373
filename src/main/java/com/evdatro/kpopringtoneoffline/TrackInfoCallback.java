package com.evdatro.kpopringtoneoffline;

/** Told a track's tags on the main thread; null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
