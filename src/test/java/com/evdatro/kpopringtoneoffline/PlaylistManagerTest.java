/*
 * Runs one set of playlist-manager tests against four IntentService classes, one per screen, each
 * with the names of its static playlist setter and getter. Each test starts a manager with a local
 * receiver that records every broadcast under that screen's prefix. It then calls onHandleIntent
 * directly through reflection with LOAD, EXPAND, SAVE or CANCEL intents, and idles the main looper
 * so the broadcasts arrive before the assertions. The current playlist and the stored status are
 * read and written through the managers' static methods by reflection, and playlist files live in
 * the app's private file area.
 */
package com.evdatro.kpopringtoneoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

/** Each playlist manager's jobs, driven through the manager service as the screens start it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix for every manager, while actions and broadcasts use the
     * per-screen prefix().
     */
    private static final String EXTRA = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds the screen name, its manager class, and the names of that manager's
        // static setter and getter; "{0}" labels each run with the screen name.
        return Arrays.asList(new Object[][]{
                {"Audio595570", Audio595570_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist"},
                {"Audio595576", Audio595576_PlaylistManager.class, "setLoadedPlaylist", "getLoadedPlaylist"},
                {"Audio595579", Audio595579_PlaylistManager.class, "setLoadedPlaylist", "getLoadedPlaylist"},
                {"Audio596580", Audio596580_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist"},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final String setter;
    private final String getter;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they arrived; last() reads the newest, and received.get(0) the
     * first.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Set by expandAndSave so a test can check that the expanded playlist reached the player.
     */
    private AudioService player;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass, String setter, String getter) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.setter = setter;
        this.getter = getter;
    }

    private String prefix() {
        // For Audio595570 this gives
        // "com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.", to which "action." or
        // "broadcast." and a name are appended.
        return "com.evdatro.kpopringtoneoffline." + screen + ".PlaylistManager.";
    }

    private String filename() {
        // For example "Audio595576_playlist.json", opened in the app's private files directory.
        return screen + "_playlist.json";
    }

    private IntentService startManager() throws Exception {
        Services.reset();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // An intent with no category still matches a filter that lists the default one, so the
        // managers' broadcasts are caught either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only onCreate runs; jobs are fed through handle() rather than the service's own queue.
        return Robolectric.buildService(managerClass).create().get();
    }

    private void handle(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is looked up on IntentService and opened by
        // reflection; invoking it runs the job on the test thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts are posted to the main looper, so idling it fills received before any
        // assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist current() throws Exception {
        Method get = managerClass.getDeclaredMethod(getter);
        get.setAccessible(true);
        // The getter is static, hence the null receiver; the result is whatever playlist the
        // manager class currently holds.
        return (Playlist) get.invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        Method set = managerClass.getDeclaredMethod(setter, Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    private Intent action(String name) {
        return new Intent(prefix() + "action." + name, null, context, managerClass);
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    private String status() throws Exception {
        Method readStatus = managerClass.getDeclaredMethod("readStatus", ContextWrapper.class);
        readStatus.setAccessible(true);
        // readStatus is static and takes a ContextWrapper, which the application is; the enum's
        // name is compared as a string.
        return ((PlaylistStatus) readStatus.invoke(null, context)).name();
    }

    private int array(String suffix) {
        // Looks up arrays named like "Audio595570_track_files"; getIdentifier returns 0 when no
        // such array exists.
        return context.getResources().getIdentifier(screen + "_track_" + suffix, "array", context.getPackageName());
    }

    /**
     * Makes a bare playlist with only id and className current and gives it to a new AudioService.
     * It then sends one EXPAND carrying the four array ids, the file name and
     * SAVE_AFTER_EXPANDING, so a single job both expands and writes the file. It returns the
     * manager's playlist afterwards.
     */
    private Playlist expandAndSave(IntentService manager) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = screen + "/playlist";
        builder.className = "com.evdatro.kpopringtoneoffline." + screen;
        Playlist source = builder.build();
        setCurrent(source);
        player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(source);
        Intent expand = action("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        expand.putExtra(EXTRA + "FILENAME", filename());
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(manager, expand);
        return current();
    }

    @Test
    public void expandsTheShippedArraysAndSavesTheResult() throws Exception {
        IntentService manager = startManager();
        Playlist expanded = expandAndSave(manager);

        // Order matters: the expansion is announced first and the save last.
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals("SAVED", status());
        String[] files = context.getResources().getStringArray(array("files"));
        if (screen.equals("Audio595570")) {
            // the folder entry becomes the two clips bundled in it
            assertEquals(4, expanded.size());
            assertEquals("Audio595570/more/rising_tone.mp3", expanded.getUri(2));
        } else {
            // Other screens' arrays are expected to give one track per entry.
            assertEquals(files.length, expanded.size());
        }
        assertEquals(files[0], expanded.getUri(0));
        assertEquals("com.evdatro.kpopringtoneoffline." + screen, expanded.className);
        // the player takes up the expanded tracks
        assertSame(expanded, player.getPlaylist());
        // getFileStreamPath resolves the name in the same private directory that openFileOutput
        // writes to.
        assertTrue(context.getFileStreamPath(filename()).exists());
    }

    @Test
    public void loadsAFreshPlaylistSavedBefore() throws Exception {
        IntentService manager = startManager();
        Playlist expanded = expandAndSave(manager);
        // Clearing the current playlist makes sure what is found afterwards came from the file.
        setCurrent(null);
        Intent load = action("LOAD");
        load.putExtra(EXTRA + "FILENAME", filename());
        handle(manager, load);

        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("FRESH", status());
        Playlist loaded = current();
        assertNotNull(loaded);
        assertTrue(loaded.isSame(expanded));
        assertEquals(expanded.size(), loaded.size());
        assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
        IntentService manager = startManager();
        expandAndSave(manager);
        InputStream in = context.openFileInput(filename());
        // The "\A" delimiter makes the scanner return the whole file as one token.
        JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        // Two days is 2 × 86,400,000 = 172,800,000 ms back; with no MAX_AGE extra the test expects
        // the default limit to be shorter than that.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        FileOutputStream out = context.openFileOutput(filename(), Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        Intent load = action("LOAD");
        load.putExtra(EXTRA + "FILENAME", filename());
        handle(manager, load);
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        // a max age of 0 takes it whatever its age
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        // The same intent is reused, so FILENAME still points at the rewritten file.
        handle(manager, load);
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", last().getAction());
    }

    @Test
    public void aMissingFileIsNotFoundAndAnUnreadableOneAnError() throws Exception {
        IntentService manager = startManager();
        Intent load = action("LOAD");
        // The "none_" prefix names a file no test ever writes.
        load.putExtra(EXTRA + "FILENAME", "none_" + filename());
        handle(manager, load);
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", status());

        FileOutputStream out = context.openFileOutput(filename(), Context.MODE_PRIVATE);
        // Cut-off JSON cannot be parsed, which is expected to give ERROR_LOADING rather than
        // NOT_FOUND.
        out.write("{\"timestamp\": ".getBytes("UTF-8"));
        out.close();
        load.putExtra(EXTRA + "FILENAME", filename());
        handle(manager, load);
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

        // read, but with no tracks in it
        out = context.openFileOutput(filename(), Context.MODE_PRIVATE);
        out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
        out.close();
        handle(manager, load);
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
        IntentService manager = startManager();
        Intent save = action("SAVE");
        save.putExtra(EXTRA + "FILENAME", filename());
        // With no current playlist, SAVE is expected to broadcast ERROR with ERROR_SAVING instead
        // of PLAYLIST_SAVED.
        setCurrent(null);
        handle(manager, save);
        assertEquals(prefix() + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));

        Playlist.Builder builder = new Playlist.Builder(context).addTracks(context, array("files"), array("titles"),
                array("descriptions"), array("types"));
        // A distinct id lets the file read back below prove it holds this playlist and not an
        // earlier one.
        builder.id = screen + "/saved";
        setCurrent(builder.build());
        handle(manager, save);
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals("SAVED", status());
        // Reads the file back on its own, through open and then toPlaylist, without going through
        // the manager.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.open(context, filename());
        assertEquals(screen + "/saved", storage.toPlaylist(context).id);
    }

    @Test
    public void aCancelledManagerReportsTheLoadCancelled() throws Exception {
        IntentService manager = startManager();
        expandAndSave(manager);
        // Unlike the other actions, CANCEL arrives through onStartCommand, the way a real start
        // delivers it; the LOAD handled after it is expected to end with CANCELLED_LOADING.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        Intent load = action("LOAD");
        load.putExtra(EXTRA + "FILENAME", filename());
        handle(manager, load);
        assertEquals(prefix() + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }
}
