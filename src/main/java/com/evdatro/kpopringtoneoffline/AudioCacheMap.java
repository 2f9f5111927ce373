package com.evdatro.kpopringtoneoffline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache index, keyed by the track's URL. Every method is synchronized, since
 * the service's receivers, the screens' sync tasks and the saver use one map from several threads.
 * The listeners are called outside the lock.
 */
public class AudioCacheMap {

    /** Told when the map removed a downloaded file itself. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A shared map that no service owns. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The folder downloaded tracks are kept in. */
    public String getDirectory() {
        Context context = KpopRingtoneApplication.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /** A path in the folder for the key's file, named after the URL's last part. */
    public String makeFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && entries.containsKey(key);
    }

    /** True when a file has been placed for the key. */
    public synchronized boolean isInCache(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null && item.path.length() > 0;
    }

    /** A copy of the key's entry, or the shared empty entry for an unknown key. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The path of a key's file. A name that is no key, such as an entry's file name, is taken as
     * a file in the cache folder.
     */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = entries.get(key);
        if (item != null) {
            return item.path;
        }
        return new File(getDirectory(), key).getAbsolutePath();
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = entry(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setPinned(String key, boolean pinned) {
        entry(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** Sets the key's state, adding the key if new; the status listener hears of each change. */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entries.get(key);
            changed = item == null || item.state != state;
            entry(key).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in the other map's entries. Where both hold a key with different files, the entry
     * with a file on disk stays (this map's first); the other file is deleted and the delete
     * listener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                theirs.put(e.getKey(), e.getValue().copy());
            }
        }
        Map<String, String> dropped = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = entries.get(e.getKey());
                CacheItem their = e.getValue();
                if (mine == null) {
                    entries.put(e.getKey(), their);
                } else if (their.path.length() > 0 && !their.path.equals(mine.path)) {
                    if (mine.path.length() > 0 && new File(mine.path).exists()) {
                        dropped.put(e.getKey(), their.path);
                    } else {
                        dropped.put(e.getKey(), mine.path);
                        entries.put(e.getKey(), their);
                    }
                }
            }
        }
        for (Map.Entry<String, String> e : dropped.entrySet()) {
            File file = new File(e.getValue());
            if (e.getValue().length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(e.getKey(), e.getValue(), success);
                }
            }
        }
    }

    /** The index as stored in a cache file. */
    public synchronized String toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject json = new JSONObject();
            json.put("key", e.getKey());
            json.put("path", item.path);
            json.put("state", item.state.name());
            json.put("pinned", item.pinned);
            json.put("progress", item.progress);
            list.put(json);
        }
        return new JSONObject().put("entries", list).toString();
    }

    /** A new map holding the entries of a stored index. */
    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray list = new JSONObject(text).getJSONArray("entries");
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            String key = json.getString("key");
            CacheItem item = map.entry(key);
            String path = json.optString("path", "");
            if (path.length() > 0) {
                map.setFilePath(key, path);
            }
            try {
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("unknown state " + json.getString("state"));
            }
            item.pinned = json.optBoolean("pinned");
            item.progress = json.optInt("progress");
        }
        return map;
    }

    /** Reads a cache file of the app's internal files; a missing one throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            return fromJson(bytes.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("unreadable cache file " + filename, e);
        }
    }

    /** Writes this map to a cache file of the app's internal files. */
    void write(Context context, String filename) throws IOException {
        String text;
        try {
            text = toJson();
        } catch (JSONException e) {
            throw new IOException("cache not written", e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
