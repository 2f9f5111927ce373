package com.evdatro.kpopringtoneoffline;

/** One entry of the audio cache: a track's downloaded file and what is happening to it. */
public class CacheItem {

    public enum CacheState {
        /** Known, with no download and nothing playing. */
        NONE,
        /** Known and ready: its file is present or may be downloaded again. */
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The name of the downloaded file, the last part of its path. */
    public String fileName = "";
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /** Where playback of the track resumes, in milliseconds. */
    public int progress;

    /** One shared entry for a key the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.path = path;
        item.state = state;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
