package com.evdatro.kpopringtoneoffline;

import android.app.PendingIntent;

/** What a bound client can ask of the audio cache. Keys are the tracks' URLs. */
public interface AudioCacheApi {

    /** Told of every change of an entry's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean downloadDefault(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent returnIntent);

    void setPinned(String key, boolean pinned);

    void setProgress(String key, int percentDownloaded);

    void setStatus(String key, CacheItem.CacheState status);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean isTracked(String url);

    boolean isInCache(String url);

    String getFilePath(String url);

    void setCurrentFile(String filename);

    void loadFile(String filename);
}
