/*
 * Plays one playlist's tracks with a single MediaPlayer, released and rebuilt for each track.
 * Start commands drive it: PLAY selects or resumes a track, or first sends the request's load
 * intent and waits for that playlist manager's PLAYLIST_LOADED broadcast; PAUSE, STOP, PREVIOUS
 * and NEXT act on the held playlist. playCurrent prepares asynchronously, onPrepared seeks to
 * resumePosition and then starts or pauses, and onCompletion advances the playlist. Changes of
 * state, track, title, seek position and errors go out as local broadcasts. The static instance
 * lets the playlist managers' hooks hand in newly loaded playlists on the main thread.
 */
package com.evdatro.kpopringtoneoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it to read its state, and send
 * it the start intents whose actions it hands out; it tells them of every change with local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies each value into the held playlist's playerState and sends it by name in
     * STATE_CHANGED broadcasts.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.evdatro.kpopringtoneoffline.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so a receiver's filter must
     * include that category to match.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Every startForeground call uses this one id, so each resume replaces the single playback
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Milliseconds into the next prepared track at which it starts. */
    public int resumePosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration, seek and start
     * all check it, as MediaPlayer rejects those calls before preparation.
     */
    private boolean prepared;
    /**
     * Set by playCurrent and cleared by pause; onPrepared reads it to start the track or leave it
     * paused.
     */
    private boolean playWhenReady;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The playlist a PLAY request waits for, with pendingTrackIndex as the track to start there;
     * cleared when that manager's PLAYLIST_LOADED arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * Both hooks may be called off the main thread; takeUp posts the work to the main thread,
     * where the service's fields are used.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        takeUp(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takeUp(playlist);
    }

    /**
     * Runs on the main thread: the service takes up the new instance of the playlist it plays, or
     * of the one a PLAY request waits for, with the current track kept selected.
     */
    private static void takeUp(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null) {
                    return;
                }
                // Example: with pendingPlaylistId "X", a loaded playlist with id "X" is taken even
                // while another playlist is held; any other loaded playlist must be the held one
                // by isSame.
                boolean waitedFor = loaded.id != null && loaded.id.equals(service.pendingPlaylistId);
                if (waitedFor || loaded.isSame(service.playlist)) {
                    // The current track is looked up by item in the new instance, since its index
                    // may differ there; if it is not found, the new instance keeps its own index.
                    if (service.playlist != null && service.currentItem != null) {
                        int index = loaded.indexOf(service.currentItem);
                        if (index >= 0) {
                            loaded.setCurrentIndex(index);
                        }
                        loaded.playerState = service.state;
                    }
                    service.playlist = loaded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points here, so an old instance ending late
        // does not clear a newer one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true has onRebind called when clients bind again after all of them unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A PLAY request still waiting for its playlist is dropped together with its receiver.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A track starts only on a true result from previous or advance; otherwise playback is
            // left as it is.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // Not restarted after the process is killed; only a new start command brings the service
        // back.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a track that finishes preparing starts at once. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while a live stream is loaded. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream() && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in milliseconds, or -1 with no prepared track. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, or -1 with no prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void seekTo(int position) {
        // Before preparation the seek is ignored and nothing is broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    /**
     * A PLAY request names a track. One for a playlist this service does not hold sends the
     * request's load intent and plays once that manager's PLAYLIST_LOADED comes.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Example: a request for playlist "B" while "A" is held goes through the load intent; a
        // request for "A" itself, or one lacking any of the three extras, plays from the held
        // playlist.
        if (playlistId != null && loadIntent != null && managerPrefix != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, loadIntent, managerPrefix);
            return;
        }
        if (playlist == null) {
            return;
        }
        // A missing or negative index means the current track, or the first track when none is
        // current.
        if (index < 0) {
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        }
        // Asking again for the paused track resumes it where it stopped, without preparing it
        // again.
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        // An index outside the playlist is ignored.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent, String managerPrefix) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Only one request waits at a time: a newer one replaces the older receiver, id and index.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver runs once and is removed on the first PLAYLIST_LOADED from that
                // manager.
                broadcastManager.unregisterReceiver(this);
                playlistLoadedReceiver = null;
                String waitedFor = pendingPlaylistId;
                pendingPlaylistId = null;
                // Plays only if the held playlist is by then the awaited one and the saved index
                // is valid in it; otherwise the request ends there.
                if (playlist != null && waitedFor.equals(playlist.id) && playlist.isValidIndex(pendingTrackIndex)) {
                    playlist.setCurrentIndex(pendingTrackIndex);
                    playCurrent();
                }
            }
        };
        // Listens for the broadcast of the manager whose prefix the request named.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent is reported through an error broadcast.
            broadcastError(e.toString());
        }
    }

    /** Prepares the playlist's current track; it starts once prepared. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The old player is released first, so only one MediaPlayer exists at a time;
        // playWhenReady is set again so the new track starts once prepared.
        releasePlayer();
        currentItem = item;
        playWhenReady = true;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; with no
                // folder, the uri alone is the asset path.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Closed once setDataSource has returned, which MediaPlayer allows for a file
                // descriptor source.
                descriptor.close();
            } else {
                // A downloaded copy in the audio cache plays in place of the remote file.
                AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.CURRENT_FILE);
                // Streams and uncached remote items play from the URL, as does a cache entry whose
                // file no longer exists on disk.
                String path = cache != null && item.isCacheable() && cache.isInCache(item.uri) ? cache.getFilePath(item.uri) : null;
                player.setDataSource(path != null && new File(path).exists() ? path : item.uri);
            }
            // Preparing, the new track and its title are broadcast before prepareAsync, so screens
            // update while the player loads.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // resumePosition applies to a single prepared track and is zeroed after the seek; for
        // example, 30000 starts the track 30 seconds in.
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
            resumePosition = 0;
        }
        if (playWhenReady) {
            resume();
        } else {
            // After setPlayWhenReady(false), the prepared track waits in Paused until a PLAY
            // request resumes it.
            setState(PlayerState.Paused);
        }
    }

    /** Moves on by the playlist's modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A false result from advance stops playback and releases the player.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        broadcastError("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
            // Each start re-enters the foreground with a newly built notification, so its title
            // follows the current track.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void pause() {
        if (prepared && state == PlayerState.Playing) {
            player.pause();
            playWhenReady = false;
            setState(PlayerState.Paused);
            // Paused playback leaves the foreground but keeps the notification; stop removes it.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type sent is always STREAM's ordinal, whatever kind the current item is.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The playing track's notification, which opens the screen of its playlist. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once, and only on Android O and later, where notifications
        // need one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.className);
            open.putExtra("fromNotification", true);
            // NEW_TASK lets a service start the screen; SINGLE_TOP reuses the screen when it is
            // already on top, and request code 0 with FLAG_UPDATE_CURRENT keeps updating one
            // pending intent.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
