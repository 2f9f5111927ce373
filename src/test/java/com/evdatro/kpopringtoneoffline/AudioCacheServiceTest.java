/*
 * Tests drive AudioCacheService through its binder and its start intents against a local
 * TrackServer, then check the local broadcasts it sends, the cache entries it keeps, the files it
 * writes and the download notification it shows. setUp registers one receiver that appends every
 * AudioCache broadcast to a list, binds the service, points it at audio_cache.dat and waits for
 * that first load to end with an ERROR broadcast. It then clears the list, so each test sees only
 * the broadcasts its own requests cause. Because the service finishes its work later, every check
 * that follows a request first waits through services.await with a described condition.
 */
package com.evdatro.kpopringtoneoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache's jobs through AudioCacheService, bound and by its start intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the tests build, so these strings must match the
     * service's own names exactly.
     */
    private static final String P = "com.evdatro.kpopringtoneoffline.";
    /**
     * The body TrackServer serves; setUp sets byte i to (byte) i, so the content repeats every 256
     * bytes and a chunk written at the wrong offset fails the assertArrayEquals on the saved file.
     */
    private static final byte[] TRACK = new byte[200 * 1024];

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Built with AudioService left out; the autoplay test reads the PLAY intent meant for
     * AudioService from services.kept.
     */
    private final Services services = new Services().leaveOut(AudioService.class);
    private TrackServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        server = new TrackServer(TRACK, 100 * 1024);
        // An extra path that answers 200 with a small HTML body and a text/html Content-Type; the
        // Content-Length is the byte count of the UTF-8 text.
        server.server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html>moved</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        base = server.base;
        Services.reset();
        IntentFilter filter = new IntentFilter();
        // Nine actions, each under the P + "AudioCache.broadcast." prefix; received and statuses
        // match on the same full strings.
        for (String b : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry
        // CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The binder's serviceRef yields the service the harness created, so the test calls the
        // same instance the screens would bind to.
        cache = (AudioCacheService) ((ServiceBinder<?>) services.get(AudioCacheService.class).onBind(new Intent())).serviceRef.get();
        cache.setCurrentFile("audio_cache.dat");
        // setCurrentFile starts a load of audio_cache.dat; its ERROR is awaited and then cleared
        // so it cannot satisfy a later test's wait for ERROR.
        services.await("the first load to end", () -> received("ERROR") != null);
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the earliest broadcast of that action, or null when none has come yet.
     */
    private Intent received(String broadcast) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The STATUS_CHANGE values whose FILE extra equals the key, in arrival order; a full download
     * gives [QUEUED, DOWNLOADING, DOWNLOADED].
     */
    private List<String> statuses(String key) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                result.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return result;
    }

    /**
     * Waits for DOWNLOADED or ERROR, so a test of a failing download can use it too and then
     * inspect which one came.
     */
    private void download(String url) throws Exception {
        assertTrue(cache.downloadDefault(url));
        services.await("the download of " + url, () -> received("DOWNLOADED") != null || received("ERROR") != null);
    }

    @Test
    public void downloadsARemoteTrackWithItsProgressAndSavesTheIndex() throws Exception {
        String url = base + "/tone.mp3";
        download(url);
        // SAVED is awaited on its own, since the index save may still be running when DOWNLOADED
        // arrives.
        services.await("the index to be saved", () -> received("SAVED") != null);

        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A download requested through downloadDefault leaves its entry pinned.
        assertTrue(item.pinned);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        // the screens look files up by the entry's file name too
        assertEquals(cache.getFilePath(url), cache.getFilePath(item.fileName));
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(url).toString());
        assertEquals(url, received("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // out of the foreground once no download runs
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(context.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void downloadThenPlaySendsTheAutoplayIntentAlsoForACachedTrack() throws Exception {
        String url = base + "/tone.mp3";
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        PendingIntent autoplay = PendingIntent.getService(context, 7, play, 0);
        Intent request = new Intent(P + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        request.putExtra(P + "extra.FROM_URI", url);
        request.putExtra(P + "extra.AUTOPLAY", true);
        request.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        // Start ids 1 and 2 are passed by hand, as the system would for two starts.
        cache.onStartCommand(request, 0, 1);
        // The download must finish before the autoplay intent turns up; its first kept intent is
        // the PLAY action.
        services.await("the autoplay intent", () -> !services.kept.isEmpty());
        assertEquals(P + "audio.action.PLAY", services.kept.get(0).getAction());

        // The same request again finds the track cached: it reports ALREADY_IN_CACHE and still
        // sends exactly one autoplay intent.
        services.kept.clear();
        cache.onStartCommand(request, 0, 2);
        services.deliver();
        assertTrue(received("ALREADY_IN_CACHE") != null);
        assertEquals(1, services.kept.size());
    }

    @Test
    public void aDownloadShowsItsProgressAndACancelLeavesNoFile() throws Exception {
        String url = base + "/slow.mp3";
        assertTrue(cache.downloadDefault(url));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification exists and already reports progress above zero.
        services.await("the progress", () -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt("android.progress") > 0);
        android.app.Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The progress maximum equals the full 200 KiB body length.
        assertEquals(TRACK.length, shown.extras.getInt("android.progressMax"));
        assertTrue(shown.extras.getInt("android.progress") >= 64 * 1024);
        // The cancel is requested before server.releaseSlow(), so the download is still running
        // when it is cancelled.
        cache.cancelDownload(url);
        services.deliver();
        server.releaseSlow();
        services.await("the cancel", () -> statuses(url).contains("CANCELLED"));
        // A cancelled download leaves no partial file and never reports DOWNLOADED.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(received("DOWNLOADED") == null);
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        String url = base + "/page.mp3";
        download(url);
        Intent error = received("ERROR");
        assertTrue(received("DOWNLOADED") == null);
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        // The error text names the text/html type the /page.mp3 handler sends.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // The refused entry stays tracked in the ERROR state with no file.
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void aDeletedDownloadIsUnpinnedAndReady() throws Exception {
        String url = base + "/tone.mp3";
        download(url);
        String path = cache.getFilePath(url);
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, context, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", url);
        cache.onStartCommand(delete, 0, 3);
        services.await("the delete", () -> received("DELETED") != null);
        assertFalse(new File(path).exists());
        // Deleting keeps the entry, now READY and no longer pinned.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        assertFalse(cache.getCacheItem(url).pinned);
    }

    @Test
    public void aSavedIndexIsLoadedAgainByANewService() throws Exception {
        String url = base + "/tone.mp3";
        download(url);
        services.await("the index to be saved", () -> received("SAVED") != null);
        // Drops the in-memory map for audio_cache.dat, so the new service's LOADED can only come
        // from the file on disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        Services restarted = new Services();
        AudioCacheService again = restarted.get(AudioCacheService.class);
        again.setCurrentFile("audio_cache.dat");
        restarted.await("the index to load", () -> received("LOADED") != null);
        assertTrue(again.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getCacheItem(url).state);
    }

    @Test
    public void anOldScreenIndexIsMergedOnceAndDeleted() throws Exception {
        // An index saved under the old file name, holding one QUEUED entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://example.invalid/old.mp3", CacheItem.CacheState.QUEUED);
        old.write(context, "Audio595570_cache.dat");

        // loadFile merges it into the current index: the entry keeps its state, the old file is
        // deleted and a notfound_ preference for its name is set.
        cache.loadFile("Audio595570_cache.dat");
        services.await("the merge", () -> received("LOADED") != null);
        assertTrue(cache.isTracked("http://example.invalid/old.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://example.invalid/old.mp3").state);
        services.await("the old file to go", () -> !context.getFileStreamPath("Audio595570_cache.dat").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio595570_cache.dat", false));

        // what a service tracks before it has a file stays when it gets one
        Services fresh = new Services();
        AudioCacheService early = fresh.get(AudioCacheService.class);
        // An entry tracked before any file is set; the load of a file not written in this test
        // ends in ERROR, and the entry must survive it.
        early.setStatus("http://example.invalid/early.mp3", CacheItem.CacheState.QUEUED);
        broadcasts.clear();
        early.setCurrentFile("Audio595576_cache.dat");
        fresh.await("its load to end", () -> received("ERROR") != null);
        assertTrue(early.isTracked("http://example.invalid/early.mp3"));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextConditionalSave() throws Exception {
        // A change, then a save that runs only if something changed since the last save.
        cache.setStatus("http://example.invalid/a.mp3", CacheItem.CacheState.QUEUED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
        save.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(save, 0, 1);
        // the saver writes the file; its SAVED result waits on the main thread
        services.get(AudioCacheSaver.class).onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // Polls every 10 ms until the saver has written the file.
        while (!context.getFileStreamPath("audio_cache.dat").exists()) {
            Thread.sleep(10);
        }
        Thread.sleep(10);
        // Made after the file is written but before SAVED is handled, so this change is not in the
        // saved file.
        cache.setStatus("http://example.invalid/b.mp3", CacheItem.CacheState.QUEUED);
        services.await("the save", () -> received("SAVED") != null);
        broadcasts.clear();
        // The second conditional save must still find a change and save again.
        cache.onStartCommand(save, 0, 2);
        services.await("the change to be saved", () -> received("SAVED") != null);
    }
}
