/*
 * Tests drive AudioService the way the screens do, through onStartCommand with its action intents
 * and through the service its binder returns, and run the main looper after each request so posted
 * work and broadcasts finish before the assertions. A receiver collects each local broadcast and
 * copies the STATE extra of every STATE_CHANGED into states, so the tests can check the exact
 * order of states. ShadowMediaPlayer makes every source a TRACK_MILLIS-long track, and endTrack
 * moves the looper's clock just past that length so the current track completes. setUp builds the
 * playlist from the Audio595576 resource arrays.
 */
package com.evdatro.kpopringtoneoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven by its start intents and its binder, as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.evdatro.kpopringtoneoffline.";
    /**
     * Length of every faked track; endTrack idles 1010 ms, 10 ms past it, so completion fires.
     */
    private static final int TRACK_MILLIS = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        Services.reset();
        // Every data source reports a 1000 ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.Builder(context).addTracks(context, R.array.Audio595576_track_files,
                R.array.Audio595576_track_titles, R.array.Audio595576_track_descriptions, R.array.Audio595576_track_types).build();
        // Differs from Audio595579/playlist, so the request in
        // aPlayRequestForAnotherPlaylistLoadsItFirst names a playlist other than the current one.
        playlist.id = "Audio595576/playlist";
    }

    /**
     * A negative trackIndex sends no TRACK_INDEX extra; the pause, stop and next actions use -1.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Runs everything already due on the main looper without moving its clock.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws when no STATE_CHANGED has arrived yet.
     */
    private String lastState() {
        return states.get(states.size() - 1);
    }

    @Test
    public void playsPausesResumesAndStopsThroughItsActionsAndBinder() {
        // The binder must hand back the very service that receives the start intents.
        AudioService bound = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
        assertSame(service, bound);
        bound.setPlaylist(playlist);

        send(bound.getPlayAction(), 1);
        assertEquals(P + "audio.action.PLAY", bound.getPlayAction());
        // A first play passes through Preparing before Playing.
        assertEquals("[Preparing, Playing]", states.toString());
        assertTrue(bound.isPlaying());
        assertEquals("Quick Ping", bound.getNowPlayingText());
        assertEquals(TRACK_MILLIS, bound.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(bound.getPauseAction(), -1);
        assertTrue(bound.isPaused());
        // play on the paused track resumes it rather than starting over
        send(bound.getPlayAction(), 1);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());

        bound.seekTo(400);
        idle();
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(400, position.getIntExtra(P + "extra.SEEK_POSITION", 0));

        send(bound.getStopAction(), -1);
        assertTrue(bound.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, bound.getCurrentPosition());

        // an error while playing, or a track that cannot be opened, stops and takes the notification away
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        // The shadow player raises error what=1, extra=0 at 100 ms, before the 1000 ms track could
        // end.
        failing.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        send(bound.getPlayAction(), 1);
        endTrack();
        assertEquals("Stopped", lastState());
        assertNull(shadowOf(service).getLastForegroundNotification());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        send(bound.getPlayAction(), 1);
        // The folder is broken only after track 1 plays, so the failing open of track 2 also has
        // to stop a playing service.
        playlist.folder = "missing";
        send(bound.getPlayAction(), 2);
        assertEquals("Stopped", lastState());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 10));
    }

    @Test
    public void atATracksEndItMovesOnByTheRepeatMode() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        endTrack();
        // Index 2 is the playlist's last track.
        assertEquals("repeat off stops after the last track", "Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        endTrack();
        // ONE_TRACK replays the same index.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        // ALL_TRACKS wraps from the last index back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void shuffledPlayFollowsThePlaylistsOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            played.add(playlist.getCurrentIndex());
        }
        // The first three tracks played are distinct and the fourth equals the first, so next
        // walks the whole shuffled order and then wraps.
        assertEquals(3, new java.util.HashSet<>(played.subList(0, 3)).size());
        assertEquals(played.get(0), played.get(3));

        // without repeat, tracks that end move on in the same order until its last one
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), played.get(0));
        List<Integer> ended = new ArrayList<>();
        // The size bound ends the loop after at most four tracks even if the service never stops.
        while (service.isPlaying() && ended.size() <= 3) {
            ended.add(playlist.getCurrentIndex());
            endTrack();
        }
        // The tracks ended in turn are a prefix of the order next produced.
        assertEquals(played.subList(0, ended.size()), ended);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItFirst() throws Exception {
        Playlist saved = new Playlist.Builder(context).addTracks(context, R.array.Audio595579_track_files,
                R.array.Audio595579_track_titles, R.array.Audio595579_track_descriptions, R.array.Audio595579_track_types).build();
        saved.id = "Audio595579/playlist";
        // The other playlist is saved to a file the load intent names.
        new Playlist.PlaylistStorage(saved).save(context, "Audio595579_playlist.json");
        service.setPlaylist(playlist);

        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio595579_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio595579_PlaylistManager.createLoadIntent(context, "Audio595579_playlist.json"), 0));
        // The request carries the other playlist's id, its manager's action prefix and a pending
        // intent that loads it.
        service.onStartCommand(play, 0, 1);
        idle();
        // The service does not play from its current playlist while the other one is not loaded.
        assertTrue(service.isStopped());

        // the load intent reaches the manager, as the system would deliver it
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Audio595579_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
        Audio595579_PlaylistManager manager = Robolectric.buildService(Audio595579_PlaylistManager.class).create().get();
        // onHandleIntent is protected, so it is invoked by reflection on a manager Robolectric
        // created.
        Method onHandleIntent = Audio595579_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, load);
        idle();

        // After the load the service holds the saved playlist and plays its index 2.
        assertTrue(service.getPlaylist().isSame(saved));
        assertEquals("Deep Drum", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
