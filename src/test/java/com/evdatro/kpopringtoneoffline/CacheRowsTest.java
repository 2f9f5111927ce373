/*
 * Runs each test once for every screen activity: two remote tracks served by a local TrackServer
 * are handed to the screen, its rows' long-press context menus are worked by item group id, and
 * each check waits until a row's status text equals a string resource. The served bytes are an
 * asset MP3, so a downloaded copy can be played. The tests cover downloading, reloading the cache
 * index after the screen is left and started again, removing, downloading and playing, and
 * cancelling from a row.
 */
package com.evdatro.kpopringtoneoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The audio cache joined to each screen: a remote track downloaded, played, cancelled and removed from its row. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheRowsTest {
    /**
     * Group ids of the row context menu items; menus are checked by group id, not by title.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int REMOVE_DOWNLOAD = 19;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One run per screen class, named after that class.
        return Arrays.asList(new Object[][]{{Audio595570.class}, {Audio595576.class}, {Audio595579.class}, {Audio596580.class}});
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private TrackServer server;
    private byte[] track;
    private String[] files;

    public CacheRowsTest(Class<? extends AppCompatActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void serve() throws Exception {
        // available() is taken as the asset's length, and the assertion checks a single read
        // filled the whole array.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("audio/Audio595576/morning_call.mp3")) {
            track = new byte[in.available()];
            assertEquals(track.length, in.read(track));
        }
        server = new TrackServer(track, 1024);
        // Row 0 is served from /tone.mp3, row 1 from /slow.mp3.
        files = new String[]{server.base + "/tone.mp3", server.base + "/slow.mp3"};
    }

    @After
    public void stop() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private Screen<AppCompatActivity> start(Class<?>... leftOut) throws Exception {
        // Classes in leftOut are passed to Screen; the reload check leaves out AudioCacheLoader so
        // it can deliver the load by hand after the rows are drawn.
        Screen<AppCompatActivity> screen = new Screen<>((Class<AppCompatActivity>) screenClass, leftOut);
        screen.handOver(files, new String[]{"Remote Tone", "Slow Tone"}, new String[]{"remote", "remote"});
        return screen;
    }

    /**
     * Group ids in menu order, repeats kept.
     */
    private List<Integer> groups(ContextMenu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * A hidden status view counts as "", which awaitStatus expects for text 0.
     */
    private String status(Screen<?> screen, int row) {
        TextView status = (TextView) screen.row(row).findViewById(R.id.row_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private void awaitStatus(Screen<?> screen, int row, int text) throws Exception {
        String expected = text == 0 ? "" : screen.activity.getString(text);
        screen.services.await("row " + row + " to show '" + expected + "'", () -> expected.equals(status(screen, row)));
    }

    private String cachedPath(Screen<?> screen) {
        return screen.services.get(AudioCacheService.class).getFilePath(files[0]);
    }

    @Test
    public void aRemoteTrackIsDownloadedKeptWithTheScreenAndRemoved() throws Exception {
        Screen<AppCompatActivity> screen = start();
        ContextMenu menu = screen.longPress(0);
        assertTrue(groups(menu).containsAll(Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD)));
        assertFalse(groups(menu).contains(REMOVE_DOWNLOAD));
        screen.choose(menu, DOWNLOAD);
        awaitStatus(screen, 0, R.string.cache_state_downloaded);
        // The cached file holds exactly the served bytes.
        assertEquals(track.length, new File(cachedPath(screen)).length());
        screen.services.await("the index to be saved", () -> RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat").exists());

        // the screen is left and started again: the index is loaded from its file, here only
        // after the rows are drawn
        screen.controller.pause().stop().destroy();
        // as saved once the screen has pinned the download, so that loading it changes no entry
        AudioCacheMap index = AudioCacheService.getCacheMap(AudioCacheService.CURRENT_FILE);
        index.setPinned(files[0], true);
        index.write(RuntimeEnvironment.getApplication(), AudioCacheService.CURRENT_FILE);
        AudioCacheService.putCacheMap(AudioCacheService.CURRENT_FILE, null);
        screen = start(AudioCacheLoader.class);
        // Before the load is delivered the row shows no cache state.
        assertEquals("", status(screen, 0));
        // Each intent held back for the loader is delivered to it by hand.
        for (Intent load : screen.services.kept) {
            screen.services.get(AudioCacheLoader.class).onStartCommand(load, 0, 1);
        }
        awaitStatus(screen, 0, R.string.cache_state_downloaded);

        menu = screen.longPress(0);
        // A downloaded row offers no download, only its removal.
        assertFalse(groups(menu).contains(DOWNLOAD));
        screen.choose(menu, REMOVE_DOWNLOAD);
        awaitStatus(screen, 0, 0);
        assertFalse(new File(cachedPath(screen)).exists());
        // Once removed, the row offers the download again.
        assertTrue(groups(screen.longPress(0)).contains(DOWNLOAD));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
        Screen<AppCompatActivity> screen = start();
        DataSource[] opened = new DataSource[1];
        // Records the data source the player opens, for the check below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened[0] = source;
            return new ShadowMediaPlayer.MediaInfo(Screen.TRACK_MILLIS, 0);
        });
        screen.choose(screen.longPress(0), DOWNLOAD_AND_PLAY);
        screen.services.await("the track to play", () -> screen.player().isPlaying());
        assertEquals("Remote Tone", screen.player().getNowPlayingText());
        // The player opened the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cachedPath(screen)), opened[0]);
        assertEquals(screen.activity.getString(R.string.cache_state_downloaded), status(screen, 0));

        // the screen, left and shown again while the track plays, writes the play state into the
        // cache; stopped, the track is still downloaded
        screen.controller.pause().stop().start().resume();
        AudioCacheService cache = screen.services.get(AudioCacheService.class);
        // The entry's state becomes PLAYING while the track plays.
        screen.services.await("the play state", () -> cache.getCacheItem(files[0]).state == CacheItem.CacheState.PLAYING);
        screen.menu(R.id.stop);
        // Stopping leaves the row showing downloaded.
        assertEquals(screen.activity.getString(R.string.cache_state_downloaded), status(screen, 0));
        assertTrue(groups(screen.longPress(0)).contains(REMOVE_DOWNLOAD));
    }

    @Test
    public void aDownloadIsCancelledFromItsRow() throws Exception {
        Screen<AppCompatActivity> screen = start();
        screen.choose(screen.longPress(1), DOWNLOAD);
        awaitStatus(screen, 1, R.string.cache_state_downloading);
        ContextMenu menu = screen.longPress(1);
        assertFalse(groups(menu).contains(DOWNLOAD));
        screen.choose(menu, CANCEL_DOWNLOAD);
        // The cancel is chosen before server.releaseSlow(), while the download still runs.
        server.releaseSlow();
        awaitStatus(screen, 1, R.string.cache_state_cancelled);
        // A cancelled download leaves no file.
        assertFalse(new File(screen.services.get(AudioCacheService.class).getFilePath(files[1])).exists());
    }
}
