/*
 * Checks each screen's long-press row menu through a Screen helper that starts the activity,
 * long-presses a row and picks a menu item by id. Track info tests wait for the info dialog and
 * read its text fields: for bundled tracks, for a file that cannot be opened, and for a stream
 * whose status page comes from a local HttpServer that counts requests. Ringtone tests grant or
 * refuse permissions, register MediaStoreProvider under the MediaStore authority, and check the
 * copied file and the inserted row. The share test checks the intent that is sent.
 */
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
import android.support.v7.app.AppCompatActivity;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

/** Each screen's row menu: track info, set as ringtone, notification or alarm, share. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RowMenuTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the screen class, the titles of rows 0 and 1, the file name of row 1 (the
        // ringtone copy's name) and the description of row 0.
        return Arrays.asList(new Object[][]{
                {Audio595570.class, new String[]{"Bright Bell", "Soft Chime"}, "soft_chime.mp3", "A clear bell tone."},
                {Audio595576.class, new String[]{"Morning Call", "Quick Ping"}, "quick_ping.mp3", "A call tone."},
                {Audio595579.class, new String[]{"Gentle Alarm", "Twin Tone"}, "twin_tone.mp3", "A gentle alarm."},
                {Audio596580.class, new String[]{"Clear Signal", "Little Star"}, "little_star.mp3", "A clear signal."},
        });
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private final String[] titles;
    private final String secondFile;
    private final String firstDescription;

    public RowMenuTest(Class<? extends AppCompatActivity> screenClass, String[] titles, String secondFile, String firstDescription) {
        this.screenClass = screenClass;
        this.titles = titles;
        this.secondFile = secondFile;
        this.firstDescription = firstDescription;
    }

    /**
     * screenClass is typed with a wildcard, and Screen needs the exact class type, hence the
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private Screen<AppCompatActivity> start() throws Exception {
        return new Screen<>((Class<AppCompatActivity>) screenClass);
    }
    /**
     * Menu item ids passed to choose; the screens' context menus are expected to use them for
     * info, ringtone and share.
     */
    private static final int TRACK_INFO = 6;
    private static final int RINGTONE = 1;
    private static final int SHARE = 4;

    /**
     * Started only by the stream tests; tearDown stops it at once so its thread and port do not
     * outlive the test.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The screen with one stream, "Radio", whose server answers its status page 7.html with this
     * code and page and counts the requests.
     */
    private Screen<AppCompatActivity> startWithStream(int code, String page, int[] requests) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the stream url is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A one-element array lets the handler lambda count into a value the test can read.
            requests[0]++;
            byte[] body = page.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // The body is sent whatever the code, with its exact byte count as the length, so a
            // 404 still returns the page.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Screen<AppCompatActivity> screen = start();
        // Replaces the screen's rows with one stream row whose url points at the local server; the
        // info lookup is expected to request /7.html on that host and port.
        screen.handOver(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[]{"Radio"}, new String[]{"stream"});
        return screen;
    }

    private String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Null means the view is hidden, so assertNull checks that a field is not shown; the view
        // is assumed to be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The track info dialog the screen shows now. */
    private Dialog awaitInfo(Screen<?> screen) throws Exception {
        // A one-element array lets the lambda hand the found dialog back out.
        Dialog[] info = new Dialog[1];
        screen.services.await("the track info", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The info dialog is told apart from the wait dialog by owner activity and by
                // containing title_text; if several match, the last one shown wins.
                if (dialog.isShowing() && dialog.getOwnerActivity() == screen.activity && dialog.findViewById(R.id.title_text) != null) {
                    info[0] = dialog;
                }
            }
            return info[0] != null;
        });
        return info[0];
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        Screen<AppCompatActivity> screen = start();
        ContextMenu menu = screen.longPress(0);
        // The menu header is the row's title; it is read through the internal ContextMenuBuilder,
        // which exposes it.
        assertEquals(titles[0], ((com.android.internal.view.menu.ContextMenuBuilder) menu).getHeaderTitle());
        screen.choose(menu, TRACK_INFO);
        Dialog info = awaitInfo(screen);
        assertEquals(titles[0], shown(info, R.id.title_text));
        // Artist, album, year and description come from the bundled track, and the stream field
        // stays hidden for a plain file.
        assertEquals("Ringtone Studio", shown(info, R.id.artist_text));
        assertEquals(screenClass.getSimpleName() + " Tones", shown(info, R.id.album_text));
        assertEquals("2024", shown(info, R.id.year_text));
        assertEquals(firstDescription, shown(info, R.id.description_text));
        assertNull(shown(info, R.id.shoutcast_text));

        // the info stays open across a turn of the device
        screen.rotate();
        // The private showingTrackInfo flag is read by reflection to check that it survived
        // recreation.
        java.lang.reflect.Field showing = screenClass.getDeclaredField("showingTrackInfo");
        showing.setAccessible(true);
        assertTrue(showing.getBoolean(screen.activity));
        // what Activity.restoreManagedDialogs does on a device; Robolectric's activity leaves it out
        screen.activity.showDialog(2);
        Dialog again = awaitInfo(screen);
        assertEquals("Ringtone Studio", shown(again, R.id.artist_text));

        // a turn while the tags are read: the wait dialog comes back before the playlist is loaded again
        again.dismiss();
        // An executor that drops every task keeps the tag read from finishing, so the wait dialog
        // is still up when the activity is recreated. reset() restores normal execution first, so
        // the new activity's work does run.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.choose(screen.longPress(0), TRACK_INFO);
        ShadowPausedAsyncTask.reset();
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        // Dialog 3 is the wait dialog; reshowing it is expected to restart the fetch and end in a
        // full info dialog.
        screen.activity.showDialog(3);
        assertEquals("Ringtone Studio", shown(awaitInfo(screen), R.id.artist_text));
    }

    @Test
    public void aWaitDialogWithNothingToFetchIsClosed() throws Exception {
        Screen<AppCompatActivity> screen = start();
        // as Android does when it shows the managed dialog again after the fetch has ended
        screen.activity.showDialog(3);
        screen.settle();
        // After settling, the wait dialog is expected to be gone because nothing was being
        // fetched.
        assertNull(shadowOf(screen.activity).getDialogById(3));
        // Every screen but Audio595570 is expected to report the failure with a toast.
        if (screenClass != Audio595570.class) {
            assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aBundledFileThatCannotBeOpenedShowsTheTrackWithoutTags() throws Exception {
        Screen<AppCompatActivity> screen = start();
        // An asset path that is not bundled: the title is still shown while the tag fields stay
        // hidden.
        screen.handOver(new String[]{"missing/lost_tone.mp3"}, new String[]{"Lost Tone"}, new String[]{"asset"});
        screen.choose(screen.longPress(0), TRACK_INFO);
        Dialog info = awaitInfo(screen);
        assertEquals("Lost Tone", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
    }

    @Test
    public void aStreamWhoseServerHasNoStatusPageIsNotAskedAgain() throws Exception {
        int[] requests = new int[1];
        Screen<AppCompatActivity> screen = startWithStream(404, "<html><body>Not found</body></html>", requests);
        // Two rounds: after the first 404 the second info request is expected not to reach the
        // server, so the count below stays at 1.
        for (int i = 0; i < 2; i++) {
            screen.choose(screen.longPress(0), TRACK_INFO);
            Dialog info = awaitInfo(screen);
            assertEquals("Radio", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            info.dismiss();
            screen.settle();
        }
        assertEquals(1, requests[0]);
    }

    @Test
    public void trackInfoOfAStreamComesFromItsStatusPage() throws Exception {
        // Tracing the page: 12 and 9 fill the current-listeners line, 1 gives the online status,
        // 40 is the peak, 100 the maximum, 128 the bitrate, and the rest, comma included, is the
        // song.
        Screen<AppCompatActivity> screen = startWithStream(200, "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>", new int[1]);
        screen.choose(screen.longPress(0), TRACK_INFO);
        Dialog info = awaitInfo(screen);
        String lines = System.getProperty("line.separator");
        // The stream name, a blank line, then the song.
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
        Screen<AppCompatActivity> screen = start();
        // With storage mounted and both permissions granted, no prompt appears; the provider
        // registered under MediaStore.AUTHORITY receives the insert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Row 1 is chosen, so the copy is named secondFile.
        screen.choose(screen.longPress(1), RINGTONE);
        Application app = RuntimeEnvironment.getApplication();
        // The default ringtone uri is set only at the end of the job, so this waits for the whole
        // job to finish.
        screen.services.await("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), secondFile);
        assertTrue(copy.exists());
        try (android.content.res.AssetFileDescriptor bundled = app.getAssets().openFd("audio/" + screenClass.getSimpleName() + "/" + secondFile)) {
            // Equal lengths show the whole bundled asset was copied.
            assertEquals(bundled.getLength(), copy.length());
        }
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        android.content.ContentValues entry = mediaStore.entries.get(0);
        // The first inserted row points at the copy and marks it as a ringtone and not an alarm.
        assertEquals(copy.getAbsolutePath(), entry.getAsString("_data"));
        assertEquals(Boolean.TRUE, entry.getAsBoolean("is_ringtone"));
        assertEquals(Boolean.FALSE, entry.getAsBoolean("is_alarm"));
        assertNotNull(ringtone);
    }

    @Test
    public void aRefusedStoragePermissionEndsTheRequest() throws Exception {
        Screen<AppCompatActivity> screen = start();
        screen.services.leaveOut(SetRingtoneService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        screen.choose(screen.longPress(0), RINGTONE);
        // Only WRITE_SETTINGS is granted, so the activity is expected to ask for storage access
        // first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is fed back with the request code the activity used, as the system would.
        screen.activity.onRequestPermissionsResult(shadowOf(screen.activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        screen.settle();
        // After the refusal, screen.services.kept is expected to be empty.
        assertEquals(Arrays.asList(), screen.services.kept);
    }

    @Test
    public void aRefusedWriteSettingsGrantEndsTheRequest() throws Exception {
        Screen<AppCompatActivity> screen = start();
        Application app = RuntimeEnvironment.getApplication();
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // 23 is AppOpsManager.OP_WRITE_SETTINGS
        shadowOf(appOps).setMode(23, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        screen.choose(screen.longPress(0), RINGTONE);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Declining is expected to start no settings screen and request no permission.
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.settle();
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());
    }

    @Test
    public void shareSendsTheListeningText() throws Exception {
        Screen<AppCompatActivity> screen = start();
        screen.choose(screen.longPress(1), SHARE);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is the listening_to string formatted with row 1's title.
        assertEquals(screen.activity.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
