/*
 * Keeps an in-memory map of cached audio files for one index file at a time, and drives the helper
 * services that download tracks, save and load index files, and record downloads in index files
 * that are not current. AudioCacheApi calls and start intents change the current AudioCacheMap and
 * start FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater; four inner
 * receivers take those services' result broadcasts, update the map and re-broadcast the events
 * under this service's own actions. Maps pass between components by file name through the static
 * cacheMaps registry. Change and save timestamps decide when the map needs writing, startSaver and
 * startLoader refuse a second save or load of a file whose result is still awaited, and a download
 * counter holds the service in the foreground until the last download ends, when the map is saved.
 */
package com.evdatro.kpopringtoneoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheApi {

    /**
     * Obtained in onCreate; every event this service sends or receives passes through it, so these
     * broadcasts stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the index file the in-memory cache belongs to. It starts empty, which setCurrentFile
     * takes to mean no file is set yet, and download() hands it to FileDownloader so each result
     * can be matched to the file it was started for.
     */
    private String currentFilename = "";
    /**
     * File whose save result is awaited. startSaver will not start a second save of this name, and
     * AudioCacheSaverReceiver acts only on results carrying this name and then clears it; starting
     * a save of another file replaces it, so the earlier file's result is then ignored.
     */
    private String savingFilename;
    /**
     * A file whose load waits on a save: any save result, whether saved, cancelled or failed,
     * starts its loader and empties it, and startLoader empties it when it loads that file
     * directly.
     */
    private String pendingFilename = "";
    /**
     * File whose loader result is awaited. startLoader will not restart a load of this name; the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only for this name, and
     * those results and a LOADED for the current file clear it.
     */
    private String loadingFilename;

    /**
     * hasChanged compares these two stamps. lastChangeTime moves on every status change and after
     * a load; lastSaveTime moves only when the awaited save reports SAVED, to the time that save
     * started. Both start at 0, so nothing is saved before the first change.
     */
    private long lastSaveTime;
    /**
     * Time the latest saver was started; a SAVED result copies it into lastSaveTime.
     */
    private long saveStartTime;
    private long lastChangeTime;

    /**
     * Optional extra receiver of status changes; statusListener forwards each change to it when it
     * is set.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Keys with a download in flight. Created on the first add and set back to null whenever it
     * becomes empty, so every reader checks for null first.
     */
    private Set<String> downloadingSet;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so text and progress set on it stay until
     * they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Incremented on each download() call that starts FileDownloader, and decremented when a
     * download finishes, is cancelled or fails. It is clamped at 0, and reaching 0 saves the cache
     * and removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * Each of these four receivers is created and registered in onCreate, and unregistered and set
     * to null in onDestroy.
     */
    private FileDownloaderReceiver receiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handed to every map made or adopted here; it turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFilename. switchCache and a merging load replace it, the handlers check
     * it for null, and onDestroy sets it to null, after which the map accessors below do nothing
     * or return defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Static registry of maps by index file name, shared by every instance and created on the
     * first put. startSaver registers the map under the name it hands to AudioCacheSaver, and
     * switchCache and the merging load read whatever map is registered under a name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to the current map. Each change stamps lastChangeTime, which makes hasChanged true
     * so the next saveCurrentCache writes the map, and is then broadcast as STATUS_CHANGE with the
     * state's name and the key, and forwarded to listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /** The index file the screens make current, shared by all of them. */
    static final String CURRENT_FILE = "audio_cache.dat";

    /** The broadcasts this service sends, for a client's local receiver. */
    static IntentFilter newBroadcastFilter() {
        IntentFilter filter = new IntentFilter();
        // Each name gets the same action prefix this service's senders use, and the category
        // matches the DEFAULT category every outgoing broadcast carries; all nine actions sent in
        // this file are listed.
        for (String broadcast : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Registers a map under an index file name, or removes the entry when cache is null. A null or
     * empty name is ignored, so nothing is ever stored under an empty key.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns the map registered under the name, or null for a null or empty name, an unknown
     * name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        AudioCacheMap result = null;
        if (cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Writes the current map only when something changed since the last completed save; called
     * when the last download ends and from onDestroy.
     */
    private void saveCurrentCache() {
        if (hasChanged()) {
            long timestamp = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sets a notfound_ flag for the file in this service's private preferences; loadFile returns
     * early for any flagged name, so a file merged away or reported missing is not loaded again.
     * apply() writes the flag in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A null or empty name, a null map, or a save of this name already awaited starts nothing.
        // Otherwise the map is registered under the name before AudioCacheSaver starts, and
        // saveStartTime is taken just before the start.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * If no map is registered for filename, an empty one is registered, or with switchListeners
     * the current one, and a loader is started to fill it. Otherwise the registered map gets this
     * service's listeners and, when switchListeners is true, the previous map is merged into it
     * before it becomes current.
     */
    private void switchCache(String filename, boolean switchListeners) {
        AudioCacheMap result = getCacheMap(filename);
        if (result == null) {
            // With switchListeners the current map, entries included, moves to the new name;
            // otherwise a fresh empty map is made.
            cache = switchListeners && cache != null ? cache : new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            // When the loader reports LOADED for this still-current file, switchCache runs again
            // with switchListeners true, finds the registered map, and merges the current map into
            // it if the two differ.
            startLoader(filename);
        } else {
            result.deleteListener = deleteListener;
            result.statusListener = statusListener;
            if (switchListeners) {
                if (cache != null && result != cache) {
                    // The registered map keeps its entries and absorbs those of the current map
                    // before replacing it.
                    result.mergeFrom(cache);
                }
            }
            cache = result;
        }
        // From here on, new downloads carry this name and FileDownloaderReceiver compares their
        // results against it.
        currentFilename = filename;
    }

    /**
     * Example: a change at 1000 with lastSaveTime 0 gives true; a save started at 1200 that
     * reports SAVED sets lastSaveTime to 1200 and gives false, until a change at 1300 makes it
     * true again.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Must match the channel created in onCreate, or the notification is not shown on Android
        // O and later.
        String channelId = "audio_cache";
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrentCache this skips the hasChanged test; startSaver still ignores a null or
     * empty name and a save already awaited for it.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Being a set, a key added twice is held once; download and the DOWNLOADING broadcast both
     * add.
     */
    private void addDownloading(String key) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(key);
    }

    /**
     * ERROR with an empty FILE extra and no message, used for failed loads and saves and for
     * download errors that carry no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ERROR that names the file or key and carries a readable message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a finished download with the source key in FROM_URI and the local path in TO_PATH;
     * broadcastDeleted uses the same two extras.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED carries the index file name; it is sent after a plain load of the current file and
     * after a merging load.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * CANCELLED for a load or a save, named by its index file.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void startLoader(String filename) {
        // A null or empty name, or a load of this name already awaited, starts nothing. Unlike the
        // saver, the loader is started with plain startService.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // A direct load satisfies a waiting one for the same file, so the saver receiver will
            // not start it a second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final boolean isDownloading(String key) {
        // False for a null key and while no download is tracked.
        return downloadingSet != null && key != null && downloadingSet.contains(key);
    }

    @Override
    public final boolean downloadDefault(String key) {
        // Plain download: no overwrite, no autoplay, no return intent.
        return download(key, false, false, null);
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent returnIntent) {
        // A key already in flight returns true and starts nothing more, so repeated requests are
        // not counted twice.
        if (isDownloading(key)) {
            return true;
        }
        // With no map or no key nothing can be tracked, so false is returned.
        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }
        File file;
        String path;
        Intent broadcastIntent;
        // file exists and no overwrite requested - we're done
        if (!overwrite) {
            // The cache is checked before connectivity, so a track already stored is reported even
            // when offline.
            if (cache.isInCache(key)) {
                path = cache.getFilePath(key);
                // An entry whose file is gone from disk falls through and is downloaded again. A
                // present file is marked READY and reported as ALREADY_IN_CACHE.
                if ((new File(path)).exists()) {
                    cache.setState(key, CacheItem.CacheState.READY);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // A track already in the cache plays at once when that was asked for.
                    if (autoplay && returnIntent != null) {
                        try {
                            returnIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // Ignored
                        }
                    }
                    return true;
                }
            }
        }
        // Nothing starts while ConnectionState reports no connection; false tells the caller so.
        if (!ConnectionState.isConnected()) {
            return false;
        }
        // Only a download that starts is counted and shown; its end, whatever the outcome, counts it off.
        Notification status = getNotificationBuilder()
                .setContentText("").build();
        // The foreground notification uses the same id that progress updates post to, so they
        // replace it in place.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, status);
        cache.setState(key, CacheItem.CacheState.QUEUED);
        // The cache directory is created first, then a path for the key is made and stored in the
        // map before FileDownloader is given it.
        file = new File(cache.getDirectory());
        file.mkdirs();
        path = cache.makeFilePath(key);
        cache.setFilePath(key, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", key);
        intent.putExtra("com.evdatro.kpopringtoneoffline.extra.TO_PATH", cache.getFilePath(key));
        intent.putExtra("com.evdatro.kpopringtoneoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver reads this name from the downloader's broadcasts and compares it
        // with currentFilename to decide whether a result belongs to the current map or must go to
        // AudioCacheUpdater.
        intent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.evdatro.kpopringtoneoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (returnIntent != null) {
            intent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY_INTENT", returnIntent);
        }
        intent.putExtra("com.evdatro.kpopringtoneoffline.extra.OVERWRITE", overwrite);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.evdatro.kpopringtoneoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);
        // Tracked only after the downloader is started, so the early return at the top covers
        // every later call for this key until its end is reported.
        addDownloading(key);
        return true;
    }

    @Override
    public final void setPinned(String filepath, boolean pinned) {
        // setPinned, setProgress and setStatus pass straight to the current map and do nothing
        // once onDestroy has cleared it.
        if (cache != null) {
            cache.setPinned(filepath, pinned);
        }
    }

    @Override
    public final void setProgress(String key, int percentDownloaded) {
        if (cache != null) {
            cache.setProgress(key, percentDownloaded);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(key, status);
        }
    }

    @Override
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            // Only a queued or running download is cancelled; the CANCEL request goes to
            // FileDownloader, and the tracking set and the count change only when its CANCELLED
            // broadcast comes back.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.evdatro.kpopringtoneoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloaderIntent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String filepath) {
        // False without a map, with a null or empty path, or while ConnectionState reports no
        // connection; also false for a key the map does not hold.
        if (cache != null && filepath != null && filepath.length() > 0 && ConnectionState.isConnected()) {
            if (!cache.isInCache(filepath)) {
                return false;
            }
            final String key = filepath;
            final String path = cache.getFilePath(filepath);
            // An entry with no stored path counts as already deleted; its state is left alone.
            if (path == null || path.length() <= 0) {
                return true;
            }
            if ((new File(path)).exists()) {
                // The delete runs in a FileDeleteTask and true is returned before it finishes; its
                // callback unpins the entry, marks it READY and broadcasts DELETED, or broadcasts
                // an ERROR naming the path.
                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            cache.setPinned(key, false);
                            cache.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                            return;
                        }
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                });
                task.execute(path);
            } else {
                // The file is already gone, so the entry is reset at once, with no broadcast.
                cache.setPinned(filepath, false);
                cache.setState(filepath, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String filepath) {
        // Without a map the caller gets CacheItem.empty() rather than null; the next three queries
        // likewise fall back to false or an empty string.
        if (cache != null) {
            return cache.getCacheItem(filepath);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String url) {
        if (cache != null) {
            return cache.isTracked(url);
        }
        return false;
    }

    @Override
    public final boolean isInCache(String url) {
        if (cache != null) {
            return cache.isInCache(url);
        }
        return false;
    }

    @Override
    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    @Override
    public final void setCurrentFile(String filename) {
        // A null name throws here; an empty one is ignored.
        if (filename.length() <= 0) {
            return;
        }
        // Switch in-memory cache if a different file was set
        if (cache != null) {
            // With a map there are three cases: the same name does nothing; a first name set while
            // currentFilename is still empty takes over the existing map, downloads included,
            // through switchCache with switchListeners; a new name registers and saves the old map
            // under its own name, then falls through to switchCache without merging. Example:
            // moving from a.dat to b.dat saves a.dat's map, and b.dat's registered map, or a fresh
            // one that is then loaded, becomes current.
            if (!filename.equals(currentFilename)) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            } else {
                return;
            }
        }
        // Also reached with no map at all, after onDestroy; a fresh or registered map is then made
        // current.
        switchCache(filename, false);
    }

    @Override
    public final void loadFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (filename.length() > 0) {
            SharedPreferences settings = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                // A file flagged by markNotFound, after a merge or a missing-file result, is not
                // loaded again.
                boolean marker = settings.getBoolean("notfound_" + filename, false);
                if (marker) {
                    return;
                }
            }
        }
        // Only another file is merged in; the loader is asked to merge and delete, and its LOADED
        // result combines that file's map with the current one. loadingFilename is not set, so
        // this load does not block startLoader.
        if (filename != null && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME", filename);
            loaderIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is needed only on Android O and later; it is low importance with lights,
        // vibration and badge off, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map left from earlier use is kept, but the shared EMPTY map is replaced, so
        // statusListener is not attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new FileDownloaderReceiver();
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdatro.kpopringtoneoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evdatro.kpopringtoneoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evdatro.kpopringtoneoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to empty so no earlier save counts as awaited; loadingFilename below is
                // reset the same way.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdatro.kpopringtoneoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evdatro.kpopringtoneoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evdatro.kpopringtoneoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evdatro.kpopringtoneoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdatro.kpopringtoneoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evdatro.kpopringtoneoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evdatro.kpopringtoneoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered, so this instance does not see the result of this
        // save.
        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Listeners are detached before the map is dropped, so a map still held in cacheMaps no
        // longer calls into this service.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent must be non-null and carry an action; a null intent or action makes
        // these calls throw. Unknown actions fall through to the return.
        String key, action = intent.getAction();
        if (action.equals("com.evdatro.kpopringtoneoffline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.evdatro.kpopringtoneoffline.AudioCache.action.SAVE_CACHE")) {
            key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME");
            // Without a FILENAME extra the current index file is used; if that is empty too,
            // startSaver ignores the request.
            if (key == null || key.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    key = currentFilename;
                }
            }
            // ONLY_IF_CHANGED set to true skips the save unless hasChanged; without it the map is
            // saved regardless.
            if (!intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(key);
            }
        } else if (action.equals("com.evdatro.kpopringtoneoffline.AudioCache.action.LOAD_CACHE")) {
            key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores a name that is still empty.
            if (key == null || key.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    key = currentFilename;
                }
            }
            startLoader(key);
        } else if (action.equals("com.evdatro.kpopringtoneoffline.AudioCache.action.SET_ITEM")) {
            // Ignored
        } else if (action.equals("com.evdatro.kpopringtoneoffline.AudioCache.action.DOWNLOAD")) {
            key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", false);
            PendingIntent returnIntent = intent.getParcelableExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; outcomes reach clients only through the broadcasts.
            download(key, overwrite, autoplay, returnIntent);
        } else if (action.equals("com.evdatro.kpopringtoneoffline.AudioCache.action.DELETE")) {
            key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Takes results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * finished for an index file other than the current one. A result whose key is still tracked
     * removes it and counts the download off, saving and leaving the foreground at zero, as
     * FileDownloaderReceiver does.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path, key, action = intent.getAction();
            // The return intent is sent when AUTOPLAY is set, then DOWNLOADED is broadcast whether
            // or not the key is still tracked.
            if ("com.evdatro.kpopringtoneoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                path = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent returnIntent = intent.getParcelableExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY_INTENT");
                    if (returnIntent != null) {
                        try {
                            returnIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // Ignored
                        }
                    }
                }
                // If FileDownloaderReceiver already handled this key, because the current map
                // tracks it, the key is gone from the set and only DOWNLOADED is broadcast;
                // otherwise the count is taken off here.
                if (isDownloading(key)) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // Clamped at zero: a count of 0 taken down to -1 is reset to 0, and the
                        // map is still saved and the notification removed.
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.evdatro.kpopringtoneoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release the tracking and the count; no
                // broadcast reaches clients.
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isDownloading(key)) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.evdatro.kpopringtoneoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isDownloading(key)) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Takes AudioCacheLoader results for plain loads started by startLoader and for merging loads
     * started by loadFile; the MERGE_AND_DELETE extra on the result selects the merge handling.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key, action = intent.getAction();
            if ("com.evdatro.kpopringtoneoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME");
                if (key == null || key.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.extra.MERGE_AND_DELETE", false);
                // Merging load: the loaded map absorbs the current map and becomes current under
                // currentFilename, then the loaded file is deleted from the app's file storage,
                // flagged not found and dropped from the registry, so its entries live on only in
                // the current file.
                if (mergeAndDelete) {
                    boolean success = false;
                    // Nothing happens, and no LOADED is sent, when the name is the current file or
                    // no map is registered under it.
                    if (key.length() > 0 && !key.equals(currentFilename)) {
                        AudioCacheMap sourceMap = getCacheMap(key);
                        if (sourceMap != null) {
                            sourceMap.deleteListener = deleteListener;
                            sourceMap.statusListener = statusListener;
                            if (sourceMap != cache && cache != null) {
                                sourceMap.mergeFrom(cache);
                            }
                            cache = sourceMap;
                            // The merged map is registered under the current file's name, so a
                            // later save writes it there.
                            putCacheMap(currentFilename, cache);
                            File file = getFileStreamPath(key);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) { }
                                });
                                // The delete runs in the background and its result is ignored.
                                task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, key);
                            if (cacheMaps != null) {
                                cacheMaps.remove(key);
                            }
                            success = true;
                        }
                    }
                    if (success) {
                        // Stamped as a change so the next saveCurrentCache writes the merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                    }
                } else {
                    // Plain load: acted on only while the file is still current; a result for a
                    // file switched away from is not applied.
                    if (key.equals(currentFilename)) {
                        // switchCache with switchListeners true adopts the loaded map and merges
                        // into it whatever was recorded while the load ran.
                        switchCache(key, true);
                        if (key.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFilename = "";
                    }
                }
            } else if ("com.evdatro.kpopringtoneoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME");
                // Only the awaited load is reported as cancelled, and clearing it lets startLoader
                // try that file again.
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if ("com.evdatro.kpopringtoneoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so loadFile stops asking for it; a
                // missing plain load is reported as a bare ERROR.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.evdatro.kpopringtoneoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.extra.MERGE_AND_DELETE", false);
                // Errors of merging loads are dropped; only the awaited plain load reports one.
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Takes AudioCacheSaver results; each is acted on only when it names the awaited save, and
     * every outcome frees savingFilename and starts any load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key, action = intent.getAction();
            if ("com.evdatro.kpopringtoneoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // A change made while the save ran stays newer than the save stamp.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME", key);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.evdatro.kpopringtoneoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME");
                // A cancelled or failed save leaves lastSaveTime alone, so hasChanged stays true
                // and the next saveCurrentCache tries again.
                if (key != null && key.equals(savingFilename)) {
                    broadcastCancelled(key);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.evdatro.kpopringtoneoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Takes FileDownloader broadcasts. Each event is handled when it was started for the current
     * index file or when the current map tracks its key; it updates the entry, releases the key
     * and the count when the download ends, and re-broadcasts under this service's actions.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path, key, action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast names no index file.
            boolean isCurrentFile = (cacheFilename == null) ? false : cacheFilename.equals(currentFilename);
            if ("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isTracked(key)) {
                        path = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.TO_PATH");
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // Adding the key here makes isDownloading true even for a download this
                        // instance did not start, though activeDownloads is not raised for it.
                        addDownloading(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isTracked(key)) {
                        path = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED, then the return
                        // intent is sent when AUTOPLAY is set.
                        cache.setPinned(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent returnIntent = intent.getParcelableExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY_INTENT");
                            if (returnIntent != null) {
                                try {
                                    returnIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Ignored
                                }
                            }
                        }
                        boolean activeDownload = false;
                        // The count is taken off for a download of the current file or one still
                        // tracked; the clamp below keeps it at zero when no increment matched.
                        if (isCurrentFile || isDownloading(key)) {
                            activeDownload = true;
                        }
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (activeDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another index file is also passed to AudioCacheUpdater with
                    // all of the downloader's extras plus the file name, key and path, so that
                    // file records it; this runs even when the block above already handled the
                    // key, and only when all three values are non-empty.
                    if (!isCurrentFile) {
                        path = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.evdatro.kpopringtoneoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.KEY", key);
                            updaterIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isTracked(key)) {
                        long sent = intent.getLongExtra("com.evdatro.kpopringtoneoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.evdatro.kpopringtoneoffline.extra.TOTAL_BYTES", 0);
                        path = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // The notification shows only the file's name: the part after the last
                            // slash, or failing that the last backslash. Example:
                            // /cache/audio/song.mp3 shows song.mp3; a path with neither separator
                            // is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = path.substring(pos + 1);
                            } else {
                                filename = path;
                            }
                        }
                        // Posted under the foreground notification's id, so it replaces that
                        // notification in place; the byte counts are cast to int for the progress
                        // bar.
                        final Notification status = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) sent, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, status);
                    }
                }
            } else if ("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isTracked(key)) {
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        // Cancelled and failed downloads release the key and the count just as a
                        // finished one does, so whichever ends last still saves the map and leaves
                        // the foreground.
                        if (isCurrentFile || isDownloading(key)) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(key);
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.evdatro.kpopringtoneoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isTracked(key)) {
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the key; without one a
                        // bare ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isDownloading(key)) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(key);
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
