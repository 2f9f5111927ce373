package com.evdatro.kpopringtoneoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;

/** The row menu of Audio595570: track info, set as ringtone, notification or alarm, share. */
@RunWith(RobolectricTestRunner.class)
public class Audio595570RowMenuTest {
    private static final int TRACK_INFO = 6;
    private static final int RINGTONE = 1;
    private static final int SHARE = 4;

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private Dialog awaitInfo(Screen<?> screen) throws Exception {
        screen.services.await("the track info", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        Screen<Audio595570> screen = new Screen<>(Audio595570.class);
        ContextMenu menu = screen.longPress(0);
        assertEquals("Bright Bell", menu.getItem(0).getTitle() != null ? ((com.android.internal.view.menu.ContextMenuBuilder) menu).getHeaderTitle() : null);
        screen.choose(menu, TRACK_INFO);
        Dialog info = awaitInfo(screen);
        assertEquals("Bright Bell", shown(info, R.id.title_text));
        assertEquals("Ringtone Studio", shown(info, R.id.artist_text));
        assertEquals("Audio595570 Tones", shown(info, R.id.album_text));
        assertEquals("2024", shown(info, R.id.year_text));
        assertEquals("A clear bell tone.", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStreamComesFromItsStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // the playlist manager hands the screen a saved playlist that holds the stream
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app).addTracks(app, R.array.Audio595570_track_files,
                R.array.Audio595570_track_titles, R.array.Audio595570_track_descriptions, R.array.Audio595570_track_types);
        builder.id = "Audio595570/playlist_1035534_893159_595570";
        Playlist saved = builder.build();
        Playlist withStream = new Playlist.PlaylistExpander(saved.id, null).addTracks(
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[]{"Radio"}, new String[]{"A live stream."}, new String[]{"stream"}).build();
        new Playlist.PlaylistStorage(withStream).save(app, "Audio595570_playlist.json");

        Screen<Audio595570> screen = new Screen<>(Audio595570.class);
        assertEquals(1, screen.list().getAdapter().getItemCount());
        screen.choose(screen.longPress(0), TRACK_INFO);
        Dialog info = awaitInfo(screen);
        String lines = System.getProperty("line.separator");
        assertEquals("Radio" + lines + lines + "Artist - Song, Live", shown(info, R.id.title_text));
        assertEquals(screen.activity.getString(R.string.metadata_status_online) + lines
                + screen.activity.getString(R.string.metadata_current_listeners, 12, 9) + lines
                + screen.activity.getString(R.string.metadata_peak_listeners, 40) + lines
                + screen.activity.getString(R.string.metadata_max_listeners, 100) + lines
                + screen.activity.getString(R.string.metadata_bitrate, 128), shown(info, R.id.shoutcast_text));
        assertNull(shown(info, R.id.artist_text));
    }

    @Test
    public void aBundledTrackIsSetAsTheRingtone() throws Exception {
        Screen<Audio595570> screen = new Screen<>(Audio595570.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        screen.choose(screen.longPress(1), RINGTONE);
        Application app = RuntimeEnvironment.getApplication();
        screen.services.await("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "soft_chime.mp3");
        assertTrue(copy.exists());
        assertEquals(app.getAssets().openFd("audio/Audio595570/soft_chime.mp3").getLength(), copy.length());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        android.content.ContentValues entry = mediaStore.entries.get(0);
        assertEquals(copy.getAbsolutePath(), entry.getAsString("_data"));
        assertEquals(Boolean.TRUE, entry.getAsBoolean("is_ringtone"));
        assertEquals(Boolean.FALSE, entry.getAsBoolean("is_alarm"));
        assertNotNull(ringtone);
    }

    @Test
    public void aRefusedStoragePermissionEndsTheRequest() throws Exception {
        Screen<Audio595570> screen = new Screen<>(Audio595570.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        screen.choose(screen.longPress(0), RINGTONE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
        screen.activity.onRequestPermissionsResult(shadowOf(screen.activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        screen.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
        for (Intent kept : screen.services.kept) {
            assertTrue(!kept.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }

    @Test
    public void shareSendsTheListeningText() throws Exception {
        Screen<Audio595570> screen = new Screen<>(Audio595570.class);
        screen.choose(screen.longPress(1), SHARE);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.activity.getString(R.string.listening_to, "Soft Chime"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
