/*
 * Runs a playlist screen for audio tracks. It builds or loads the playlist, drives playback
 * through a bound AudioService, and mirrors the service's state in a seek bar, time labels and
 * play/pause buttons. A row can be set as ringtone, notification or alarm sound, shared,
 * downloaded or inspected. When the track arrays are expandable, the playlist comes from the
 * Audio595576_PlaylistManager service, whose broadcasts reach PlaylistManagerReceiver; otherwise
 * onCreate builds it from resource arrays at once. onStart binds the audio and cache services and
 * registers the local receivers, and onStop undoes each of these, while the playlist, audioService
 * and cacheService fields are shared by every path and isPlayingThisPlaylist decides whether
 * service broadcasts and controls affect this screen. A ringtone request passes through the
 * write-settings check, the storage permission and setRingtoneOfType before SetRingtoneService is
 * started.
 */
package com.evdatro.kpopringtoneoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row click and row
 * context menu listener for PlaylistAdapter, so every user action on the screen lands in a method
 * of this class.
 */
public class Audio595576 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener  {
    private static boolean resumeOnStart = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityParentHelper parentChecker = new AndromoActivity.ActivityParentHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from AppBranding.getBrandId and the share paths
     * pass it to AppBranding.getBrandName for the fallback text.
     */
    int appName = -1;
    /**
     * Holds the pending ringtone request code (1 ringtone, 2 notification, 3 alarm) while a
     * dialog, the system settings screen or the permission prompt is open; -1 means none is
     * pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that belongs to permissionRequestCode; every outcome of a request, granted or
     * not, puts both back to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for active controls; applyThemeColors overwrites it from the theme or the toolbar
     * swatch.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for controls whose mode is off; applyThemeColors derives it from activeIconColor.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Last text given to setTrackTitle; several paths compare it with the no_track string to
     * decide whether the title may be replaced, and it is kept in the saved instance state.
     */
    private String statusText;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; with serviceBound it keeps onStart
     * from binding twice while a connection is still on its way, and tells onStop that an unbind
     * is due.
     */
    private boolean bindRequested = false;
    /**
     * Each of these flags gates one context menu entry and is checked again when the entry is
     * chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick; the next tick shows the time when it is true and hides it when
     * false.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted work runs on the main thread; background callbacks use
     * it to get back to the dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to play once both the service and the playlist are present, taken from the
     * AutoPlayTrack intent extra; -1 means none, and whichever of onServiceConnected or
     * refreshList consumes it resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Connection to AudioService; its callback merges the service's playlist with this one and
     * runs any pending autoplay.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder binder) {
            // The binder wraps a reference to the service; the steps below still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and buttons show the service's state before the
            // playlist is merged.
            updatePlaybackUi();
            // A connection to a paused service that is on this playlist restarts the blinking of
            // the elapsed time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            // Skipped when the activity playlist has not loaded yet; PlaylistManagerReceiver hands
            // it to the service through syncServicePlaylist when it arrives.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // The service already holds an equivalent playlist, so its instance, with its
                    // current index and order, replaces the activity's and the adapter is pointed
                    // at it; a different non-empty playlist in the service is left alone.
                    if (playlist.isSame(pl)) {
                        playlist = pl;
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(pl);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes this one without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // the autoplay happens once even if the service connects again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn after the merge; the mode getters fall back to the playlist and then the
            // service only when no preferences object is returned.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; it loads this screen's cache index and then reconciles the
     * rows.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
            cacheBound = true;
            // The cache index for this screen is loaded before syncCache so CacheSyncTask sees its
            // entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Audio595576_cache.dat");
            // The playlist may already be loaded by now; syncCache does nothing if it is not, and
            // refreshList calls it again later.
            Audio595576.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            // Losing the cache connection also drops statusCallback.
            cacheBound = false;
            statusCallback = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Moves the seek bar and elapsed time once a second while the service plays; once it is no
     * longer playing the runnable stops posting itself, so pausing needs no explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no position; the text then falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar view, so it runs on the main thread and is tied
                        // to that view.
                        seekBar.postDelayed(Audio595576.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // Blinks the elapsed time while playback is paused.
    private Blinker titleBlinkRunner = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTimeText first looks it up, so an early
            // tick does nothing.
            if (Audio595576.this.currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the label's space, so the control row does not
                // shift on each tick.
                Audio595576.this.currentTimeView.setVisibility(Audio595576.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio595576.this.titleBlinkOn = !Audio595576.this.titleBlinkOn;
            }
        }
    });
    /**
     * Local broadcasts stay inside the app process; all four receivers are registered on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept; syncCache cancels the previous one before starting another.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog from the trackInfo
     * fields.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, saved in onSaveInstanceState and applied
     * again when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog; kept in fields and in the saved state so the dialog can be rebuilt
     * after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means progress dialog 3 has work to start, and it
     * is saved as a Parcelable across recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoPreparer trackInfoTask;
    /**
     * Compared with item uris by isNewBadHtml; volatile, so a write from a background thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays need expanding; then the playlist is
     * loaded, expanded and saved through the PlaylistManager service instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is set, track 0 is played once service and playlist are both
     * there.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean pausedByRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu is not built yet or refresh was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it then.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is meant to be open; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private AudioCacheService cacheService;
    private AudioCacheApi statusCallback;
    /**
     * Taken from bindService's return value, so false also covers a bind the system refused.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * These views are looked up lazily and cached; onStop clears titleView and seekBar so they are
     * found again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the share text for one item. With a title, the non-empty parts among artist, album
     * and year go in brackets after it, comma-separated: title Song, artist A, year 2001 gives
     * Song (A, 2001), and album B with year 1999 but no artist gives Song (B, 1999). A remote item
     * gets a space and its uri appended. Without a title the uri alone is used. The result is
     * wrapped in the listening_to string, so a null item still yields that string with an empty
     * part.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }

                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                playingText = title;
                // Only remote items carry their uri, so a shared local track shows its text alone.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        playingText = title + " ";
                    }

                    playingText = playingText + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, playingText);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. With the permission, the sound is
     * set at once; without it, the system prompt is shown, first behind an explanatory dialog when
     * Android asks for a rationale. The request code given to the prompt is the request type, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to the ringtone type.
     */
    private void setAudioWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface unused, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code is the type set above, so the result
                                        // arrives under the same 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio595576.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        return;
                                    }
                                    // Refusing or dismissing the explanation drops the pending
                                    // request, so a later result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface unused) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The pending fields stay set; onRequestPermissionsResult uses pendingTrackIndex
                // and then clears both.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Any type other than 1, 2 or 3 sets nothing but still clears the pending request
            // below.
            switch (type) {
                case 1:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Request type 3 maps to TYPE_ALARM; getRingtoneTypeName accepts only
                // RingtoneManager types and throws for 3.
                case 3:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the PlaylistManager service to load the playlist saved in Audio595576_playlist.json,
     * passing maxAgeMillis as the saved copy's age limit. The outcome comes back as a broadcast:
     * PLAYLIST_LOADED installs the playlist and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver
     * expand it from the resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.action.LOAD", null, this,
                Audio595576_PlaylistManager.class);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio595576_playlist.json");
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With station data, the title becomes the
     * item title, two line separators and the current song title, and the details list online or
     * offline status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
     */
    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String details;
        // Compared by reference, so only the very instance returned by ShoutcastInfo.empty()
        // counts as no data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With an empty song title only the item title is kept; with item title Radio and song
            // X it becomes Radio, a blank line, then X.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            details = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task fields at once, since the fetch is over, and posts the dialog switch to
     * uiHandler so it runs on the main thread: progress dialog 3 is removed, the fields are
     * filled, the scroll is reset to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio595576.this.removeDialog(3);
                    Audio595576.this.applyShoutcastInfo(item, info);
                    Audio595576.this.trackInfoScrollY = 0;
                    Audio595576.this.showingTrackInfo = true;
                    Audio595576.this.showDialog(2);
                    Audio595576.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the active color for SHUFFLE and the inactive color otherwise;
     * the drawable is only reset for the non-shuffle cases.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
     * the icon and the PLAYLIST_MODE preference. Turning shuffle on reshuffles the activity's
     * playlist; the service's copy is reshuffled too unless sharesOrderWith reports it shares the
     * activity's order, and always when the activity has no playlist. The toast appears only for a
     * non-empty message, so the menu paths, which pass null, stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon; OFF gets the
     * inactive tint and the other two the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter applied after the switch replaces this one, so the tint
                    // that stays for ALL_TRACKS is activeIconColor.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the icon and
     * stores the mode under REPEAT_MODE so getRepeatMode returns it; the toast follows the same
     * rule as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; the cancel
     * listener covers back and touches outside the dialog, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this activity's playlist; in
        // every other case play is shown.
        boolean showPause = playing && isPlayingThisPlaylist();
        // Looked up on first use and cached; playButton and pauseButton are never cleared
        // afterwards.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise the cache service turns
     * the name into a path and the file is checked on disk.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Explains the need and, on OK, opens the system screen where the user lets this app modify
     * system settings, under request code 50; onActivityResult picks the request up again. The
     * pending fields stay set only on that path.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface unused, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is scoped to this app through a package: uri built
                                // from its application id.
                                intent.setData(Uri.parse("package:com.evdatro.kpopringtoneoffline"));
                                Audio595576.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface unused) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's current one, it is
                // only replaced by an equivalent playlist (isSame); any other playlist the service
                // holds is kept and the method returns.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service plays; otherwise the item is searched in the new playlist, first as
                    // an item and then by uri. Example: old index 3 but the playing item sits at
                    // index 5 of the new list, so index 5 becomes current; an item not found gives
                    // -1, which isValidIndex rejects.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state so the row of the playing
                // track is drawn in that state.
                newPlaylist.playerState = audioService.getState();
            }
            // resumePosition is reset so the handover does not resume at an old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the tints for the control bar. A color of -1 means none was given, so the text color
     * of the toolbar_theme is used; if that theme attribute is missing, activeIconColor keeps its
     * previous value. The inactive tint starts equal to the active one and is derived from it
     * through the theme when the theme exists. Play, pause, previous, next and the time and title
     * texts get the active tint; shuffle and repeat get the inactive tint until updateModeIcons
     * redraws them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid item, a non-live item and,
     * for ringtones only, telephony; each failed check shows a long toast and stops. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
     * and its RINGTONE_SET or ERROR broadcast comes back to SetRingtoneReceiver. ringtoneType must
     * be a RingtoneManager type, since the toasts pass it to getRingtoneTypeName.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // A device without telephony can still take notification and alarm sounds;
                    // only the ringtone is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track as current even when it cannot be played yet. Playback starts only when the
     * adapter has an item at that index and the service is known: the service takes this playlist,
     * with playWhenReady off, and gets a PLAY intent with the track index. If the service is not
     * bound, the same intent is used to bind and onServiceConnected updates the UI; otherwise
     * updatePlaybackUi runs now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is not found, so the text survives in the
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the RingtoneManager types for ringtone, notification and alarm. 3 and every other
     * value throw, so callers must map the alarm request code 3 to TYPE_ALARM first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResource;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            // A case after default still matches normally; TYPE_ALARM differs from 3, so alarms
            // get their name here.
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
        }

        return this.getString(nameResource);
    }

    /**
     * Asks the PlaylistManager service to build the playlist from the four track resource arrays
     * and save it to Audio595576_playlist.json when done. The service is seeded through the static
     * setLoadedPlaylist with a playlist built without tracks that carries the id, load mode,
     * stored shuffle and repeat modes and this class name. The refresh animation runs until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio595576_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = "Audio595576/playlist_1035534_893159_595576";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio595576_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio595576_track_files);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio595576_track_titles);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio595576_track_descriptions);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio595576_track_types);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio595576_playlist.json");
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reconciles the cache, gives the adapter the current playlist, scrolls to the list position
     * stored by savePlaybackState and, with service and playlist present, runs any pending
     * autoplay. The autoplay only starts when the service is stopped, or paused on another
     * playlist; an explicit autoPlayTrack is cleared even when it is not played. Without a service
     * the autoplay fields stay set for onServiceConnected.
     */
    void refreshList() {
        syncCache();
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio595576));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // Parsed as stopped, or paused on a different playlist; a service that is playing,
                // or paused on this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track and without autoPlayPending there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are stored in this named file, apart from getPreferences, which
     * holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.evdatro.kpopringtoneoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The fallbacks to the playlist, then the service, then
     * OFF apply only when no preferences object is returned. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is, as listIndex for refreshList, plus the
     * playlist's player state and current index. Nothing is saved while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's playlist isSame as this
     * one; controls and broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; without the item yet, the request
     * is remembered in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * The elapsed time text is reset to 0:00 even when the seek bar is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the playback controls from the service, looking up the seek bar afresh each call.
     * When the service plays this playlist, the bar is enabled, sized to the duration once
     * prepared, moved to the position, the times and a missing title are filled, the once-a-second
     * updater is started while playing, and a listener sends user drags to the service. Otherwise
     * the bar is disabled and zeroed, the title shows no_track, blinking stops and the rows are
     * redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when none is shown yet or it is the no_track
                    // text, so a message set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A -1 duration means unknown and shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Programmatic progress changes are skipped, and a drag seeks only while
                        // the service is on this playlist, though the time text always follows the
                        // finger.
                        if (fromUser && Audio595576.this.audioService != null) {
                            if (Audio595576.this.isPlayingThisPlaylist()) {
                                Audio595576.this.audioService.seekTo(progress);
                            }
                            Audio595576.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the PlaylistManager through its static field and asks it to
     * write Audio595576_playlist.json; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.action.SAVE", null, this,
                Audio595576_PlaylistManager.class);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio595576_playlist.json");
        Audio595576_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinkRunner != null) {
            titleBlinkRunner.start();
        }
    }

    /**
     * Needs the time view to be known; it is made visible again so a blink does not leave it
     * hidden.
     */
    void stopTitleBlink() {
        if (titleBlinkRunner != null && currentTimeView != null) {
            titleBlinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icons show the stored modes, since both getters read the preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id the track index; onContextItemSelected reads both back. An invalid index leaves
     * the menu empty, and the info entry is only offered for a real item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without telephony get no ringtone entry, matching the check in
            // setRingtoneOfType.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio595576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static helper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material"
        );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write settings screen. If the grant now holds and a request
     * is pending, it continues to the storage permission step; if not, the pending request is
     * dropped. super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts at its current index, 0 without a
            // playlist; without a known service the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to it; otherwise only
                // the activity's playlist cursor moves and the rows are redrawn, without playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE using the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id the action; an id of -1 goes to super.
     * Groups 1 to 3 first need the write settings grant, then the storage permission. Groups 11 to
     * 19 drive the audio cache and playback of one row. Every group returns true except those that
     * fall to the inner default, which go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int menuOption = menuItem.getGroupId();
            if (menuOption != 6) {
                menuGroups:
                switch (menuOption) {
                    // Without the write settings grant the request waits in the pending fields for
                    // onActivityResult.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(1, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(1, trackIndex);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(2, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(2, trackIndex);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(3, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(3, trackIndex);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    String musicText = this.buildNowPlayingText(item);
                                    // Fallback text names the app through its brand when the built
                                    // text is empty.
                                    if (musicText.length() == 0) {
                                        musicText = this.getString(R.string.listening_to, AppBranding.getBrandName(this, appName));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, musicText);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                                    ).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (menuOption) {
                            // Downloads the track and plays it once done. The play intent carries
                            // the index, player type 0, the playlist id, the manager prefix, the
                            // title and a PendingIntent that reloads the playlist, and is itself
                            // wrapped in a PendingIntent. Each PendingIntent gets its own code
                            // from RequestCodes.next so it does not replace another with the same
                            // intent. With the cache service bound it gets the pending intent
                            // directly; otherwise a DOWNLOAD service intent carries it with
                            // autoplay set.
                            case 11:
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(trackIndex);
                                    // Live streams and items that cannot be cached are never
                                    // downloaded.
                                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                        int requestCode = RequestCodes.next();
                                        Playlist queue = playlist;
                                        String trackTitle = downloadItem.title;
                                        Intent playIntent = new Intent("com.evdatro.kpopringtoneoffline.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", trackIndex);
                                        playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                                        if (queue != null) {
                                            playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_ID", queue.id);
                                        }

                                        playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio595576_PlaylistManager.getActionPrefix());
                                        if (trackTitle != null && !trackTitle.isEmpty()) {
                                            playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TITLE", trackTitle);
                                        }

                                        Intent loadIntent = Audio595576_PlaylistManager.createLoadIntent(this,
                                                "Audio595576_playlist.json"
                                        );
                                        playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlayIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.download(downloadItem.uri, false, true, pendingPlayIntent);
                                                // These breaks leave only the inner switch, so the
                                                // analytics calls below run and true is returned.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.evdatro.kpopringtoneoffline.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class
                                            );
                                            downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", downloadItem.uri);
                                            downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG
                                        ).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Downloads without autoplay, directly through the bound cache service
                            // or through a DOWNLOAD intent.
                            case 12:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadDefault(item.uri);
                                            return true;
                                        }
                                        Intent service = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", item.uri);
                                        service.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", false);
                                        startService(service);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Cancelling needs the bound cache service; without it the choice is
                            // consumed but does nothing.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null) {
                                        cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Both groups play the chosen row through playTrack.
                            case 14:
                            case 15:
                                this.playTrack(trackIndex);
                                break;
                            // Pause and stop act only when the chosen row is the current track of
                            // the playlist the service plays; resumePosition and playWhenReady are
                            // reset first.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                    audioService.resumePosition = 0;
                                    audioService.setPlayWhenReady(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                    audioService.resumePosition = 0;
                                    audioService.setPlayWhenReady(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Rewinds one row: the current track is also seeked to 0 in the
                            // service, and the row's stored cache progress is set back to 0. The
                            // rows are redrawn only if something changed and the adapter exists.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                        audioService.resumePosition = 0;
                                        audioService.setPlayWhenReady(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter a = recyclerView.getAdapter();
                                        if (a != null) {
                                            a.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Deletes the cached file through the bound service or a DELETE
                            // service intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(item.uri);
                                            return true;
                                        }
                                        Intent service = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", item.uri);
                                        startService(service);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem tappedItem = playlist.getItem(trackIndex);
                if (tappedItem != null) {
                    tappedItem.type.isLiveStream();
                    gettingTrackInfo = tappedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen and starts getting the playlist. The control stub is inflated before the
     * button lookups, the list view and layout manager exist before refreshList fills them, and
     * saved state is restored before the playlist load chooses its age limit.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio595576_activity_title);
        ViewStub stub;
        stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton) this.findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) this.findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appName == -1) {
            this.appName = AppBranding.getBrandId(this);
        }

        // True when the info dialog was open or a fetch was pending at the time the state was
        // saved.
        boolean showingOrLoadingTrackInfo;
        if (savedInstanceState != null) {
            showingOrLoadingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingOrLoadingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                showingOrLoadingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrLoadingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // A load already running, as after recreation, is not started again; its result comes by
        // broadcast.
        if (!Audio595576_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio595576_track_types,
                    R.array.Audio595576_track_files
            );
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // With track info on screen or pending, 0 is passed instead of one day (86400000
                // ms) as the age limit.
                if (!this.showingTrackInfo && !showingOrLoadingTrackInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // Playlists that need no expansion are built from the resource arrays right here,
                // with the stored modes, and shown at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = "Audio595576/playlist_1035534_893159_595576";
                Playlist.Builder resourceExpander = expander.addTracks(
                        this,
                        R.array.Audio595576_track_files,
                        R.array.Audio595576_track_titles,
                        R.array.Audio595576_track_descriptions,
                        R.array.Audio595576_track_types
                );
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // After a fresh start the flags are recomputed; after recreation they come from the
            // saved state.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio595576_track_types,
                        R.array.Audio595576_track_files
                );
            }

            // An expansion still running keeps its refresh animation going.
            boolean expanding = Audio595576_PlaylistManager.isExpanding(this);
            if (expanding) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies the toolbar colors.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel so it is not
     * reopened after recreation. Dialog 3 is the indeterminate progress shown while info is
     * fetched; cancelling it cancels the task and removes the dialog, so the next showDialog(3)
     * builds and prepares it from scratch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, cb)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; without one the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }

                    }
                });
                return gettingTrackInfoDialog;
            }
            default:
        }

        return super.onCreateDialog(id);
    }

    /**
     * With shareMenuVisible the share item is always shown on the toolbar with its icon; otherwise
     * it is removed. The refresh item stays only when needRefreshAction is set, and its reference
     * is kept for the animation, which starts now if it was asked for earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
    }

    /**
     * A running info fetch is cancelled, and the pending item and the service reference are
     * dropped.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands the playlist again; the repeat entries need a
     * playlist; the shuffle entries leave handled false so super also gets them; stop goes to the
     * service when it is known.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled;
        Intent i;
        String actText;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share prefers the service's now-playing text when a track is prepared, adding the
            // uri of remote items, then the playlist's current item through buildNowPlayingText,
            // then a brand-name fallback.
            case R.id.share:
                String shareMusicText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    actText = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a track.
                    if (actText != null && actText.length() > 0 && !actText.equals(this.getString(R.string.no_track))) {
                        shareMusicText = this.getString(R.string.listening_to, actText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMusicText.length() > 0) {
                            shareMusicText = shareMusicText + " ";
                        }

                        shareMusicText = shareMusicText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareMusicText = this.buildNowPlayingText(currentItem);
                }

                if (shareMusicText.length() == 0) {
                    shareMusicText = this.getString(R.string.listening_to, AppBranding.getBrandName(this,
                            this.appName
                    ));
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareMusicText);
                this.startActivity(i);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Position and player state are saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.pausedByRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView text;
        switch (id) {
            default:
                break;
            case 3: {
                // Starts the fetch for the pending item. With no pending item, the dialog removal
                // and an error toast are posted so they happen after the current show call completes.
                final AudioItem item = this.gettingTrackInfo;
                if (item == null) {
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Audio595576ErrorToastRunnable(this));
                    }
                } else if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio595576BadHtmlListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items are read for metadata: assets through a file descriptor of the
                    // packaged file, everything else by uri in RemoteTrackInfoTask.
                    this.gettingTrackInfo = item;
                    TrackInfoCallback callback = new Audio595576TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            // Asset paths are resolved relative to the playlist folder, as in
                            // "folder/track", or to the default folder while the playlist loads.
                            String folder = this.playlist != null ? this.playlist.folder : Playlist.FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio595576ShowPlaceholderInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
            }
            // Fills dialog 2 only while it is meant to be shown. Each section of artist, album,
            // year, station data and description is shown with its heading and divider when its
            // text is non-empty and hidden completely otherwise; the title falls back to
            // track_has_no_title.
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this
                                .getString(R.string.track_has_no_title)
                        );
                    }

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text has been laid out;
                                // before layout there is no content height to scroll in.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleOption = shuffleMenu.findItem(this
                        .getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatOptionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatOption = repeatMenu.findItem(repeatOptionId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from the storage permission prompt in setAudioWithPermission and map to
     * ringtone, notification and alarm. Other codes go to super. The pending request is cleared in
     * every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, hence the length
                // check.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Request code 3 maps to TYPE_ALARM, as in setAudioWithPermission.
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only: the ad is refreshed and the PlaylistManager status decides
     * the next step, expanding again after EXPANDED or loading the saved copy with a one-day limit
     * after SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio595576_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained for a configuration change before calling super.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.pausedByRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending info item, the info dialog texts and scroll, the
     * status text and the refresh flags. The scroll offset is read live from the dialog only when
     * it is open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The audio cache is bound with the screen; its broadcasts redraw the rows.
        if (!this.cacheBound) {
            // bindService returns false when binding fails, so cacheBound stays false and the next
            // onStart tries again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.newBroadcastFilter());
        }
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with a START intent and player type 0; bindRequested is set
        // first, so a second onStart before the connection arrives does not bind again.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent bindIntent = new Intent("com.evdatro.kpopringtoneoffline.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.playlistServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when missing; onStop unregisters and nulls each one, so each
        // start registers each receiver once.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdatro.kpopringtoneoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.evdatro.kpopringtoneoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                    "com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before the service connects too, showing the disabled state until
        // onServiceConnected redraws.
        this.updatePlaybackUi();
    }

    /**
     * Reverses onStart: unbinds both services, unregisters the receivers and cancels the cache
     * sync. An expandable playlist is saved unless a save is already running. The audio bind is
     * undone even if it has not connected yet, since bindService already registered the
     * connection. The cached title and seek bar views are dropped and the refresh animation
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (this.playlistExpandable && !Audio595576_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playlistServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 means none is given, so the control bar keeps its background; the body
     * text color then sets the icon tints, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evdatro.kpopringtoneoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists sent back by the PlaylistManager service. LOADED and EXPANDED replace the
     * activity's playlist, apply the stored modes, hand it to the service through
     * syncServicePlaylist and redraw list and icons; LOADED also saves it back and resumes the
     * paused blink, EXPANDED stops the refresh animation. NOT_LOADED starts an expansion, and an
     * ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            boolean updatePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and has no
                // playlist or one that isSame as the old activity playlist. Example: the service
                // holds a playlist that is not isSame with the old one, so the flag is false and
                // the service keeps it.
                updatePlaylist = !(Audio595576.this.audioService == null
                        || Audio595576.this.audioService.getPlaylist() != null
                        && !Audio595576.this.audioService.getPlaylist().isSame(Audio595576.this.playlist));
                repeatMode = Audio595576.this.getRepeatMode();
                shuffleMode = Audio595576.this.getShuffleMode();
                loadedPlaylist = Audio595576_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio595576.this.playlist = loadedPlaylist;
                    Audio595576.this.playlist.repeatMode = repeatMode;
                    Audio595576.this.playlist.shuffleMode = shuffleMode;
                    Audio595576.this.syncServicePlaylist(Audio595576.this.playlist);
                    Audio595576.this.refreshList();
                    Audio595576.this.updateModeIcons();
                    // Saving right after loading writes the stored modes back with the playlist.
                    Audio595576.this.savePlaylist();
                    if (updatePlaylist) {
                        Audio595576.this.audioService.setPlaylist(Audio595576.this.playlist);
                        Audio595576.this.audioService.resumePosition = 0;
                    }

                    Audio595576.this.updatePlaybackUi();
                    if (Audio595576.this.audioService != null && Audio595576.this.isPlayingThisPlaylist()
                            && Audio595576.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio595576.this.startTitleBlink();
                    }
                }
            } else {
                if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio595576.this.expandPlaylist();
                } else if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    updatePlaylist = !(Audio595576.this.audioService == null
                            || Audio595576.this.audioService.getPlaylist() != null
                            && !Audio595576.this.audioService.getPlaylist().isSame(Audio595576.this.playlist));
                    repeatMode = Audio595576.this.getRepeatMode();
                    shuffleMode = Audio595576.this.getShuffleMode();
                    loadedPlaylist = Audio595576_PlaylistManager.getLoadedPlaylist();
                    if (loadedPlaylist != null) {
                        Audio595576.this.playlist = loadedPlaylist;
                        Audio595576.this.playlist.repeatMode = repeatMode;
                        Audio595576.this.playlist.shuffleMode = shuffleMode;
                        Audio595576.this.syncServicePlaylist(Audio595576.this.playlist);
                        Audio595576.this.refreshList();
                        Audio595576.this.updateModeIcons();
                        if (updatePlaylist) {
                            Audio595576.this.audioService.setPlaylist(Audio595576.this.playlist);
                            Audio595576.this.audioService.resumePosition = 0;
                        }
                    }

                    Audio595576.this.stopRefreshAnimation();
                } else if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    ;
                } else if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra(
                            "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // Enum.valueOf throws for a status name PlaylistStatus does not have.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio595576.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Once the cache service and the playlist are both there, the rows are brought in line with
     * the audio cache.
     */
    private void syncCache() {
        if (this.cacheService != null && playlist != null) {
            // The previous run is cancelled, so only the newest one can redraw the rows.
            if (this.cacheTask != null) {
                this.cacheTask.cancel(true);
            }
            this.cacheTask = new CacheSyncTask();
            // The task reads and writes the activity's fields through this reference.
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * Registered in onStart with the filter from AudioCacheService.newBroadcastFilter and removed
     * in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every change, such as a download that ends, redraws the rows; an index that has
            // loaded is also brought in line with the playlist.
            if ("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio595576.this.syncCache();
            }
            if (Audio595576.this.recyclerView.getAdapter() != null) {
                Audio595576.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service plays this
     * activity's playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio595576.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evdatro.kpopringtoneoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.STATE");
                intent.getIntExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name. Preparing shows the new
                // title and the pause button and zeroes the position; Stopped resets the bar and
                // blanks the title unless it is no_track; Playing redraws everything; Paused
                // starts blinking the time.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio595576.this.audioService != null) {
                            Audio595576.this.setTrackTitle(Audio595576.this.audioService.getNowPlayingText());
                        }

                        Audio595576.this.updatePlayPauseButtons(true);
                        Audio595576.this.stopTitleBlink();
                        if (Audio595576.this.seekBar != null) {
                            Audio595576.this.seekBar.setProgress(0);
                        }

                        Audio595576.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio595576.this.resetSeekBar();
                        Audio595576.this.updatePlayPauseButtons(false);
                        Audio595576.this.stopTitleBlink();
                        if (Audio595576.this.statusText != null && !Audio595576.this.statusText.equals(Audio595576.this.getString(R.string.no_track))) {
                            Audio595576.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio595576.this.updatePlaybackUi();
                        Audio595576.this.updatePlayPauseButtons(true);
                        Audio595576.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio595576.this.updatePlayPauseButtons(false);
                        Audio595576.this.startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the current row shows its new state.
                RecyclerView.Adapter a = Audio595576.this.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.evdatro.kpopringtoneoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio595576.this.seekBar != null) {
                    // The position comes in the broadcast, 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.evdatro.kpopringtoneoffline.extra.SEEK_POSITION", 0);
                    Audio595576.this.seekBar.setProgress(progress);
                    Audio595576.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else {
                String text;
                if ("com.evdatro.kpopringtoneoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action
                )) {
                    text = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text means no track. While the service is stopped, a new text is
                    // blanked when a title is set and it is not no_track, matching the Stopped
                    // case above.
                    if (text != null && text.length() != 0) {
                        if (Audio595576.this.audioService != null
                                && Audio595576.this.audioService.getState() == AudioService.PlayerState.Stopped
                                && Audio595576.this.statusText != null
                                && !Audio595576.this.statusText.equals(Audio595576.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio595576.this.getString(R.string.no_track);
                    }

                    Audio595576.this.setTrackTitle(text);
                } else if (!"com.evdatro.kpopringtoneoffline.broadcast.TRACK_CHANGED".equals(action)) {
                    // An error message from the service replaces the title; TRACK_CHANGED needs
                    // nothing here.
                    if ("com.evdatro.kpopringtoneoffline.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra(
                                "com.evdatro.kpopringtoneoffline.extra.ERROR_MESSAGE"
                        );
                        if (text != null) {
                            Audio595576.this.setTrackTitle(text);
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings each playlist row's cache entry in line with the files on disk and, when the service
     * is known, with what it plays. It runs in the background, reading the activity's playlist and
     * services directly, checks isCancelled between rows and returns whether any entry changed, so
     * the rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio595576 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean updateUI = false;
            // Nothing happens without a playlist and a cache service; the result is then false.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = ConnectionState.isCacheEnabled();
                boolean autoCache = ConnectionState.isQueueEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    // With another playlist in the service, each row is compared against a
                    // placeholder item instead of the service's current item.
                    AudioItem currentTrack = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    updateUI = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.matches(currentTrack);
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // Pin rules: a pinned entry whose file is gone, or whose caching
                                // is off, is unpinned; an unpinned DOWNLOADED entry is pinned when
                                // its file exists and caching is on, and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateUI = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With queueing on, a QUEUED entry starts its download; an entry
                                // still marked PLAYING or STREAMING that is no longer the
                                // service's current track becomes STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !current)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when neither.
                            if (samePlaylist && current) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                updateUI = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin rules above are applied; unchanged entries
                    // are skipped with continue so they do not count as updates.
                    int count = this.activity.playlist.size();
                    updateUI = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            }

            return updateUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updateUI) {
            // The Boolean boxed by doInBackground; a cancelled task or a missing list view skips
            // the redraw.
            Boolean updateResult = (Boolean) updateUI;
            if (!this.isCancelled() && updateResult && this.activity.recyclerView != null) {
                RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }

        }
    }
}
