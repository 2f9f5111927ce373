/*
 * Runs the same user-level checks against each screen listed in screens(), with every test
 * starting a fresh screen through Screen, so the launcher intent, the bound AudioService and
 * AudioCacheService, and the delivery of started services all come from Screen and Services. A
 * test drives the screen with row taps, button clicks, menu picks and looper time, then checks the
 * views, the AudioService state, the latest toast and the modes kept in shared preferences. Each
 * parameter row gives a screen class, row titles to expect, the track count and whether the screen
 * offers a refresh.
 */
package com.evdatro.kpopringtoneoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each screen's jobs, through the screen as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The "{0}" name labels each run with its screen class, so a failure shows which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Values must keep the constructor's order: class, titles, track count, expandable. Only
        // the first screen is expandable, and it has four tracks although only three titles are
        // listed.
        return Arrays.asList(new Object[][]{
                {Audio595570.class, new String[]{"Bright Bell", "Soft Chime", "rising tone"}, 4, true},
                {Audio595576.class, new String[]{"Morning Call", "Quick Ping", "Low Hum"}, 3, false},
                {Audio595579.class, new String[]{"Gentle Alarm", "Twin Tone", "Deep Drum"}, 3, false},
                {Audio596580.class, new String[]{"Clear Signal", "Little Star", "Night Bell"}, 3, false},
        });
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private final String[] titles;
    /**
     * Can exceed titles.length (4 against 3 for the first screen), so tests only index titles 0 to
     * 2.
     */
    private final int trackCount;
    /**
     * Decides whether the refresh item must exist in the options menu; the refresh and rotate
     * tests branch on it.
     */
    private final boolean expandable;

    public ScreenJobsTest(Class<? extends AppCompatActivity> screenClass, String[] titles, int trackCount, boolean expandable) {
        this.screenClass = screenClass;
        this.titles = titles;
        this.trackCount = trackCount;
        this.expandable = expandable;
    }

    @SuppressWarnings("unchecked")
    private Screen<AppCompatActivity> start() throws Exception {
        // The unchecked cast gives Screen the Class<A> its type parameter needs; each call resets
        // the static state Services clears and starts the screen anew.
        return new Screen<>((Class<AppCompatActivity>) screenClass);
    }

    private SharedPreferences modes(Screen<?> screen) {
        // The file name is fixed, so every screen's shuffle and repeat modes are read from the
        // same preferences.
        return screen.activity.getSharedPreferences("com.evdatro.kpopringtoneoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void aTappedRowPlaysAndThePlayerBarFollows() throws Exception {
        Screen<AppCompatActivity> screen = start();
        assertEquals(trackCount, screen.list().getAdapter().getItemCount());
        screen.tapRow(1);
        assertTrue(screen.player().isPlaying());
        assertEquals(titles[1], screen.text(R.id.track_title));
        // The total is "0:05" because Screen's media info provider reports TRACK_MILLIS, 5000 ms,
        // for every source.
        assertEquals("0:05", screen.text(R.id.time_total));
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));
        assertEquals(View.VISIBLE, screen.row(1).findViewById(R.id.row_playing).getVisibility());
        // The marker of a row that is not playing is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.row(0).findViewById(R.id.row_playing).getVisibility());
        // the playing notification opens the screen
        Intent open = shadowOf(shadowOf(screen.player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());

        // Advances the main looper clock 2100 ms, which the elapsed-time field shows as "0:02".
        screen.waitMillis(2100);
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void thePlayerBarPlaysPausesSkipsAndSeeks() throws Exception {
        Screen<AppCompatActivity> screen = start();
        screen.click(R.id.play);
        assertEquals(titles[0], screen.player().getNowPlayingText());

        screen.click(R.id.pause);
        assertTrue(screen.player().isPaused());
        assertTrue(screen.visible(R.id.play));
        // the elapsed time blinks while paused
        boolean hidden = false;
        // At most four 500 ms steps, 2 s of looper time, stopping as soon as the blink has hidden
        // the field once.
        for (int i = 0; i < 4 && !hidden; i++) {
            screen.waitMillis(500);
            hidden = screen.activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);

        screen.click(R.id.play);
        assertTrue(screen.player().isPlaying());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        screen.click(R.id.next);
        assertEquals(titles[1], screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals(titles[0], screen.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 3000 ms must reach the
        // player and show as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        screen.settle();
        assertEquals(3000, screen.player().getCurrentPosition());
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheBarAndTheMenuAndKept() throws Exception {
        // a shuffle that never leaves the list order as it was
        java.lang.reflect.Field random = Playlist.class.getDeclaredField("random");
        random.setAccessible(true);
        // The field is static, hence set on null, and it is set before start() so the screen's
        // playlist uses it from the first shuffle.
        random.set(null, new java.util.Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        Screen<AppCompatActivity> screen = start();
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));

        // Repeat cycles through three states per click: current song, all songs, then off.
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", modes(screen).getString("REPEAT_MODE", null));
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        screen.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes(screen).getString("PLAYLIST_MODE", null));
        screen.menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes(screen).getString("REPEAT_MODE", null));
        screen.click(R.id.play);
        // The repeat mode picked in the menu only shows on the player once playback starts.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player().getRepeatMode());
        // with shuffle off again, Next follows the list
        screen.click(R.id.next);
        assertEquals(titles[1], screen.text(R.id.track_title));
        // Puts null back in the static field before the test ends.
        random.set(null, null);
    }

    @Test
    public void theOptionsMenuSharesStopsAndFindsNoCurrentTrack() throws Exception {
        Screen<AppCompatActivity> screen = start();
        // Tapping a row first gives Share a current track, whose title goes into the shared text.
        screen.tapRow(0);
        screen.menu(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));

        screen.menu(R.id.stop);
        assertTrue(screen.player().isStopped());
        // After Stop there is no current track, so going to it only toasts.
        screen.menu(R.id.goto_current_track);
        assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAnExpandablePlaylistAgainWithTheSpinner() throws Exception {
        Screen<AppCompatActivity> screen = start();
        // findItem gives null when the screen has no refresh entry, and the test ends there for
        // such screens.
        MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
        if (!expandable) {
            assertNull(refresh);
            return;
        }
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        // Right after the click the item's action view is expanded, which is the spinner; the test
        // then waits for it to collapse and for the playlist status to read SAVED.
        assertTrue(refresh.isActionViewExpanded());
        screen.services.await("the expansion", () -> !refresh.isActionViewExpanded());
        // Only the first screen is expandable, so its playlist manager's status is the one read.
        screen.services.await("the save", () -> Audio595570_PlaylistManager.readStatus(screen.activity) == PlaylistStatus.SAVED);
        assertEquals(trackCount, screen.list().getAdapter().getItemCount());
    }

    @Test
    public void aTurnKeepsTheTrackListAndThePlayingTrack() throws Exception {
        Screen<AppCompatActivity> screen = start();
        screen.tapRow(2);
        // Recreates the activity from its saved state; the list, the playing title, the row marker
        // and the refresh entry must all come back as before.
        screen.rotate();
        assertEquals(trackCount, screen.list().getAdapter().getItemCount());
        assertEquals(titles[2], screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.row(2).findViewById(R.id.row_playing).getVisibility());
        assertEquals(expandable, shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh) != null);
    }
}
