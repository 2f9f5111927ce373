/*
 * Shows a list of audio tracks and drives playback, caching and tone setting for them through two
 * bound services. onCreate builds the playlist straight from resource arrays, or asks the playlist
 * manager service to load or expand it; the manager's broadcasts then install the result,
 * reconcile it with the playback service and redraw the list. onStart binds the playback and cache
 * services and registers local broadcast receivers, and onStop undoes all of it, so the service
 * fields and receivers are only live between those two calls. Row context menus lead to track info
 * dialogs, sharing, downloads and tone setting, which passes through a write-settings screen and a
 * storage permission request using shared pending fields. A background task brings each row's
 * cache state in line with the cache service and the track being played.
 */
package com.evdatro.kpopringtoneoffline;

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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.evdatro.kpopringtoneoffline.Playlist.RepeatMode;
import com.evdatro.kpopringtoneoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener, row click listener and row context-menu listener,
 * so the same instance is handed to every control button and to PlaylistAdapter, and all of those
 * callbacks arrive in the methods below.
 */
public class Audio596580 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener
{
    // Context menu  group IDs
    private static final int ContextMenuIdSetAsRingtone         = 1;
    /**
     * These group IDs are also used as runtime permission request codes in setSoundWithPermission
     * and matched again in onRequestPermissionsResult, so the three tone IDs must stay distinct
     * from each other and from RequestIdWriteSoundsAndReturnIfGranted (50).
     */
    private static final int ContextMenuIdSetAsNotificationTone = 2;
    private static final int ContextMenuIdSetAsAlarmTone        = 3;
    private static final int ContextMenuIdShareLink             = 4;
    /**
     * Group for the track info entry; onContextItemSelected stores the row's item in pendingItem
     * and opens the "getting info" dialog, which starts the actual lookup from onPrepareDialog.
     */
    private static final int ContextMenuIdTrackInfo             = 6;
    /**
     * The groups from here to ContextMenuIdRemoveDownload are handled in onContextItemSelected,
     * while onCreateItemContextMenu in this class adds only groups 1 to 4 and 6.
     */
    private static final int ContextMenuIdPlay                  = 11;
    private static final int ContextMenuIdDownload              = 12;
    private static final int ContextMenuIdCancelDownload        = 13;
    private static final int ContextMenuIdPlayNow               = 14;
    private static final int ContextMenuIdPlayNowUrl            = 15;
    private static final int ContextMenuIdPause                 = 16;
    private static final int ContextMenuIdStop                  = 17;
    private static final int ContextMenuIdSeekToStart           = 18;
    private static final int ContextMenuIdRemoveDownload        = 19;

    // Dialog IDs
    private static final int DialogIdTrackInfo    = 2;
    /**
     * Showing this dialog id is what starts a track info lookup: onPrepareDialog runs on every
     * showDialog call and launches the task for pendingItem.
     */
    private static final int DialogIdGettingTrackInfo = 3;

    // Request IDs
    private static final int RequestIdWriteSoundsAndReturnIfGranted = 50;

    private static boolean listEnabled = true;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ActivityParentHelper parentChecker = new AndromoActivity.ActivityParentHelper();

    /**
     * Holds the last non-default toolbar swatch from onToolbarSwatchReady; it is painted onto the
     * music controls background, and -1 from the caller leaves the previous value in place.
     */
    private int toolbarSwatch;

    // Activity status
    private String statusText;

    /**
     * Taken from the binder in audioConnection.onServiceConnected and cleared in onDestroy; most
     * uses check it for null because broadcasts and clicks can arrive before binding completes.
     */
    private AudioService audioService;

    // Audio service broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the bindService return value in onStart and set again on connection; onStop only
     * unbinds cacheConnection while it is true, which keeps bind and unbind paired.
     */
    private boolean cacheBound;
    /**
     * Non-null only while cacheConnection is connected; when it is null, download and delete
     * requests fall back to starting AudioCacheService with intents instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers, so ringtone
     * service results only arrive while the activity is started.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager broadcast receiver
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync task is kept: syncCache cancels the previous one before starting another,
     * and onStop cancels it so no result is applied after the cache service is gone.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for DialogIdTrackInfo and reused; onPrepareDialog fills its
     * fields on each show and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info text; saved across recreation, reset to 0 whenever fresh
     * info is shown, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content; they are saved in onSaveInstanceState so a
     * dialog reopened after rotation shows the same text, and a null or empty value hides that
     * field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress; it is saved as a Parcelable so a recreated activity
     * knows a lookup was running, and it is cleared when the lookup finishes, fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption; showTrackInfo clears it as soon as a result arrives.
     */
    TrackInfoPreparer infoTask;
    /**
     * A stream URI equal to this value skips the Shoutcast lookup in onPrepareDialog; declared
     * volatile, so a write from any thread is seen by the next read on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be built by the playlist
     * manager; it decides whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play track is pending, the next service connection or list refresh
     * starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up in onCreate; many methods call recyclerView.getAdapter() without a null check, so
     * the audio_main layout must contain R.id.recycler.
     */
    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;

    // Remember the menu item used to show a progress spinner so we can remove it later
    private MenuItem refreshItem;

    /**
     * Records that a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem is found, and it is saved across rotation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and restored from saved state after rotation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo posts the dialog until OK or cancel closes it; it is
     * saved so a recreated activity knows the info dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter; it is replaced by the playback service's playlist when isSame
     * reports they match on connection, and by the manager's playlist on LOADED or EXPANDED
     * broadcasts.
     */
    private Playlist playlist;
    private AudioCacheApi playlistLoader;

    /**
     * The playback views are looked up lazily and, for seekBar and titleView, dropped in onStop so
     * the next refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not read yet; onCreate fills it from AppBranding.getBrandId, and it is passed to
     * getBrandName to build the fallback share text.
     */
    int defaultColor = -1;

    // Requests currently in-progress
    private int     pendingType = -1;
    /**
     * Together with pendingType, remembers which tone was requested for which row across the
     * write-settings screen and the permission dialog; -1 in both means nothing is pending.
     */
    private int     pendingItemPosition = -1;

    /**
     * Overwritten from the user's preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tint for active controls; applyThemeColors replaces it when the toolbar theme or swatch
     * supplies a text color, and inactiveColor is derived from it.
     */
    private int activeColor   = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is set before bindService is called, so repeated onStart calls do not bind
     * twice while the connection is pending; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound   = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and the
     * actions run in onContextItemSelected.
     */
    private boolean ringtoneEnabled     = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled        = true;
    private boolean shareEnabled        = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible    = true;

    /**
     * Toggled on each blinker tick, so the elapsed-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, so runnables posted to it from showTrackInfo
     * and the lookup failure paths run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate from the default display; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is consumed once, either
     * on service connection or in refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service once bindService succeeds; it brings the controls up to date,
     * merges playlists with the service and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast requires AudioService to return a ServiceBinder from onBind; the service
            // instance is read from its serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist merge so the seek bar and buttons
            // already reflect whatever the service is doing.
            refreshPlaybackUi();

            // If the service reports we are paused already, make sure the UI reflects it
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                // A paused service on this playlist gets the blinking elapsed time straight away
                // instead of waiting for the next STATE_CHANGED broadcast.
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Merge rules: a service with no playlist or an empty one gets ours; one that isSame
            // reports as equal replaces ours, and the adapter is pointed at it so both share one
            // object; any other playlist is left playing untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if ((loadedPlaylist == null) || (loadedPlaylist.size() == 0))
                {
                    // No playlist set on service yet, copy our playlist to it
                    audioService.setPlaylist(playlist);
                    // The playlist is handed over from position zero without starting playback;
                    // play only starts later through a PLAY intent.
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                else
                {
                    // Check if the service's playlist is the same as ours
                    if (playlist.isSame(loadedPlaylist))
                    {
                        // Playlists are the same, replace ours with the service's
                        playlist = loadedPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);

                        // The adapter must be a PlaylistAdapter; it is switched to the service's
                        // list so row highlights follow the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }

                // A pending auto-play track wins over refreshPending, and both are cleared so the
                // start happens once. Example: launched with AutoPlayTrack 3, playTrack(3) runs
                // and autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read preferences first, so the icons show the
            // stored modes rather than whatever the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, points it at its data files and starts the first row sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The file names are set before syncCache runs so the sync task reads the index just
            // loaded; syncCache does nothing while the playlist is still null.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Audio596580_cache.dat");
            Audio596580.this.syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache service leaves cacheService set; only the bound flag and
            // playlistLoader are cleared.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes it flash
     * while playback is paused; stopBlinking stops the blinker and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and reposts itself every 1000 ms while the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int seekPosition = audioService.getCurrentPosition();
                // The service returns -1 when it has no position; the seek bar then gets -1, which
                // ProgressBar clamps to its minimum, and the text shows 0:00.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posting through the seek bar ties the callback to that view's message queue;
                    // onStop drops the seekBar reference, but a post already queued still runs
                    // once.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Sets up the controls, restores dialog and menu state after recreation, and then builds the
     * playlist or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title comes from the same string resource that getActivityTitleForAnalytics
        // returns.
        setToolbarTitle(R.string.Audio596580_activity_title);

        // Look for a music controls view to set up
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are a ViewStub; View.NO_ID keeps the inflated root's own id instead
        // of overriding it, and a failed inflate hides the stub.
        if (playerStub != null)
        {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null)
            {
                // Something went wrong inflating the layout, hide the stub
                playerStub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null)
        {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles their visibility on every state change; the other buttons only need their
            // listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous button
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Next button
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Shuffle indicator button
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Repeat indicator button
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Set up the recycler view as appropriate
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when notifyDataSetChanged is
        // called on each broadcast.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts at -1, so the brand id is read on the first onCreate.
        if (defaultColor == -1)
        {
            defaultColor = AppBranding.getBrandId(this);
        }

        // Becomes true when a saved pendingItem shows that an info lookup was running before
        // recreation; it affects the playlist cache age below.
        boolean gettingTrackInfo = false;
        // After recreation the dialog, status text and menu flags come back from the bundle; the
        // keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // Resuming from a rotation
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is "LastBad7Html", exactly as onSaveInstanceState writes it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the saved status text
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also puts the text back into statusText,
            // which later title logic compares against.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Check if we were showing a progress spinner
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // needRefreshAction and playlistExpandable come back from the bundle; the else branch
            // below only recomputes them on a fresh launch.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack defaults to -1, meaning no track is started when the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // A load or expansion already in flight, for example from before a rotation, is not
        // started again; its broadcast will deliver the playlist to this instance.
        if (!Audio596580_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596580_track_types, R.array.Audio596580_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A stored playlist up to one day old is accepted: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. With track info on screen or being fetched the age is 0.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? (24 * 60 * 60 * 1000L) : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built at once from the resource arrays; the builder
                // id is the same one expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio596580/playlist_1035534_893159_596580";
                builder = builder.addTracks(this, R.array.Audio596580_track_files, R.array.Audio596580_track_titles, R.array.Audio596580_track_descriptions, R.array.Audio596580_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // The modes come from preferences through getShuffleMode and getRepeatMode, so the
                // built list starts in the user's last shuffle and repeat state.
                playlist = builder.build();

                // refreshList installs the adapter and also starts a cache sync if the cache
                // service is already bound.
                refreshList();
            }
        }
        else
        {
            // Only on a fresh launch; after recreation the flags restored from the bundle are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596580_track_types, R.array.Audio596580_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is still expanding, the spinner is requested; with no menu yet,
            // startRefreshAnimation just sets startProgressPending.
            if (Audio596580_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If we have a banner ad, set up a provider for it
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is placed into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.showContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Recorded once here from the default display.
            displayRotation = display.getRotation();
        }

        // Set initial control colors from the toolbar theme
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio596580_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities are listed in a string array resource shared by the app's
        // activities.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is answered by the static ActivityParentHelper using the "material" style
        // key.
        return(parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 leaves the background alone, but the text color is still applied; a text
     * color of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatch = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Left empty, so leaving through the Home key runs nothing extra here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // The cache service is bound with the screen; its broadcasts redraw the rows.
        super.onStart();
        // The audio cache is bound with the screen; its broadcasts redraw the rows.
        if (!cacheBound)
        {
            // bindService's return value becomes cacheBound, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The receiver is created and registered once per start; onStop unregisters it and resets
        // the field to null so the next onStart registers again.
        if (cacheReceiver == null)
        {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.newBroadcastFilter());
        }

        // Get the user's preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when neither bound nor binding; BIND_AUTO_CREATE creates
        // it if it is not already running.
        if (!serviceBound)
        {
            // Start our audio playback service if it's not running already, then bind to it
            if (!serviceBinding)
            {
                serviceBinding = true;
                // The START action and a player type of 0 travel in the bind intent, with the
                // component set explicitly to AudioService.
                Intent intent = new Intent("com.evdatro.kpopringtoneoffline.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Watch for new broadcasts sent to our activity
        if (audioServiceReceiver == null)
        {
            // All receivers use LocalBroadcastManager, so only broadcasts sent inside this process
            // arrive; each filter lists every action its onReceive tests.
            IntentFilter audioFilter = new IntentFilter("com.evdatro.kpopringtoneoffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evdatro.kpopringtoneoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evdatro.kpopringtoneoffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evdatro.kpopringtoneoffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evdatro.kpopringtoneoffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Ringtone results are received on RINGTONE_SET and ERROR; the receiver below takes no
        // action for either.
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evdatro.kpopringtoneoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Watch for playlist manager broadcasts
        if (playlistReceiver == null)
        {
            // Playlist manager results are matched by full action string; the LOAD, SAVE and
            // EXPAND requests sent elsewhere in this class produce these broadcasts.
            IntentFilter filter = new IntentFilter("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service yet this resets the controls to the "no track" state; once the
        // connection arrives the callback refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the activity an expandable playlist is refreshed from the manager's stored
        // status: EXPANDED re-expands, SAVED reloads with a one-day limit, and any other status
        // does nothing.
        if (playlistExpandable)
        {
            // See if the playlist is expanded already or needs to be loaded
            AdManager.refresh();

            PlaylistStatus status = Audio596580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same limit onCreate uses.
                loadPlaylist(24 * 60 * 60 * 1000L); // 1 day
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List position and playback state are written to preferences on every pause, so
        // refreshList can scroll back on the next start.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the state for our pending track info task
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save shoutcast state
        outState.putString("LastBad7Html", lastBadHtml);
        // The flag is always written; the scroll offset only when the dialog is showing and its
        // scroll view exists, otherwise onCreate reads the default 0.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null)
                {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Track info strings are saved even when the dialog is closed, because a lookup started
        // before recreation fills them later.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // See if we should restore a progress spinner
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        // Menu state is saved so onCreateOptionsMenu can put back the refresh item and its spinner
        // after rotation.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Keep track of our status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) may interrupt a running lookup; pendingItem and audioService are cleared so
        // nothing later reads them from this instance.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Indicate that we are being re-created (typically due to a rotation)
        retainingInstance = true;
        // The base class's retained object is returned unchanged; only the retainingInstance flag
        // is added.
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onStop()
    {
        // Teardown is the reverse of onStart: the cache service is unbound, the playlist saved,
        // the sync task cancelled, the audio service unbound and all receivers unregistered.
        super.onStop();
        if (cacheBound)
        {
            // cacheService is cleared along with the flag so later calls take the intent fallback
            // rather than using a disconnected service.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // An expandable playlist is handed to the manager to save unless a save or expansion is
        // already running, so the next launch can load it.
        if (playlistExpandable && !Audio596580_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel any cache task
        if (cacheTask != null)
        {
            // Cancelled after the cache service is unbound, since the task reads
            // activity.cacheService on its worker thread.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from our audio service
        if (serviceBound || serviceBinding)
        {
            // Unbinds even while a bind is still pending (serviceBinding), so a connection is not
            // left behind when the activity stops.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null)
        {
            // Receivers are unregistered and their fields reset to null, which is what lets
            // onStart register fresh ones.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release UI references
        titleView = null;
        // seekBar and titleView are dropped so refreshPlaybackUi and setTrackTitle look them up
        // again on the next start.
        seekBar = null;

        // Hide the refresh icon
        stopRefreshAnimation();
    }

    // Fills the track info fields from an item and its Shoutcast details
    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info)
    {
        // Stream info expands the title and builds the multi-line Shoutcast text; without it only
        // the item's own title and description are used.
        String shoutcast;
        // The empty check uses !=, a reference comparison with the object ShoutcastInfo.empty()
        // returns.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String separator = System.getProperty("line.separator");
            // With a song title the item title is followed by a blank line and the song, e.g.
            // "Station", separator, separator, "Song"; with an empty song title only "Station" is
            // kept.
            trackInfoTitle = ((info.getSongTitle().length() > 0) ? (item.title + separator + separator + info.getSongTitle()) : item.title);
            // online is an int; any non-zero value selects the online status string.
            String status = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcast = status + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Artist, album and year are blanked so fields from an earlier track do not show up in
        // this dialog.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes; the task fields are cleared at once, and the dialog work is
     * posted to handler so it runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Task is done no matter what happens next
        infoTask = null;
        pendingItem = null;

        // Remove the "getting info" spinner
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Order matters: the spinner goes, the fields are filled, the scroll resets,
                    // the flag is set, and then showDialog runs onPrepareDialog, which reads those
                    // fields.
                    removeDialog(DialogIdGettingTrackInfo);
                    applyShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogIdTrackInfo);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Row menus are built with the playlist index as the item id; -1 means the item is not one
        // of ours and goes to the base class.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1)
        {
            return(super.onContextItemSelected(item));
        }

        // The group id picks the action; every handled group returns true at the end, and unknown
        // groups go to the base class.
        switch (item.getGroupId())
        {
            case ContextMenuIdTrackInfo:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Only the item is stored here; showDialog runs onPrepareDialog, which
                            // starts the lookup for pendingItem.
                            pendingItem = audioItem;
                            showDialog(DialogIdGettingTrackInfo);
                        }
                    }
                }
                break;

            case ContextMenuIdSetAsRingtone:
                {
                    // Setting a tone needs write-settings access first; without it the request is
                    // parked in pendingType and pendingItemPosition and resumed from
                    // onActivityResult.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // The storage permission step follows inside setSoundWithPermission,
                            // which finally calls startSetRingtoneService.
                            setSoundWithPermission(ContextMenuIdSetAsRingtone, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(ContextMenuIdSetAsRingtone, playlistIndex);
                        }
                    }
                }
                break;

            case ContextMenuIdSetAsNotificationTone:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(ContextMenuIdSetAsNotificationTone, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(ContextMenuIdSetAsNotificationTone, playlistIndex);
                        }
                    }
                }
                break;

            case ContextMenuIdSetAsAlarmTone:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(ContextMenuIdSetAsAlarmTone, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(ContextMenuIdSetAsAlarmTone, playlistIndex);
                        }
                    }
                }
                break;

            case ContextMenuIdShareLink:
                {
                    if (shareEnabled)
                    {
                        // The share text comes from describeItem; the brand-name message is the
                        // fallback when that text is empty.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(playlistIndex);
                            if (audioItem != null)
                            {
                                String message;
                                message = describeItem(audioItem);
                                if (message.length() == 0)
                                {
                                    String appName = AppBranding.getBrandName(this, defaultColor);
                                    message = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                // The two toasts cover a missing item and a missing playlist; in
                                // both cases intent stays null and no chooser is started.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                }
                break;

            case ContextMenuIdPlay:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        // Only cacheable items that are not live streams can be downloaded and
                        // then played.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // The play command gets a new request code from RequestCodes.next(),
                            // so its PendingIntent is not matched to an earlier one with the same
                            // intent.
                            int commandId = RequestCodes.next();

                            // Create the command to run once the audio item is downloaded
                            Playlist ourPlaylist = playlist;
                            String identifier = audioItem.title;
                            Intent playIntent = new Intent("com.evdatro.kpopringtoneoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", playlistIndex);
                            playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                            if (ourPlaylist != null)
                            {
                                // The playlist id and manager prefix let the service find this
                                // playlist when the command fires later.
                                playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_ID", ourPlaylist.id);
                            }
                            playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio596580_PlaylistManager.getActionPrefix());
                            if ((identifier != null) && !identifier.isEmpty())
                            {
                                playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TITLE", identifier);
                            }

                            // Add a load task to bring the playlist back online
                            Intent load = Audio596580_PlaylistManager.createLoadIntent(this, "Audio596580_playlist.json");
                            // A second PendingIntent, also with a new request code, loads the
                            // saved playlist file; it rides along in the play intent under
                            // PLAYLIST_LOAD_INTENT.
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), load, 0);
                            playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            // This PendingIntent is the command the cache service fires once the
                            // download completes, which sends PLAY for this row to AudioService.
                            PendingIntent command = PendingIntent.getService(this, commandId, playIntent, 0);

                            if (command != null)
                            {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same command is sent
                                // to start it.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, command);
                                }
                                else
                                {
                                    // Start downloading then run our play command once it's finished
                                    Intent downloadIntent = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY_INTENT", command);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case ContextMenuIdDownload:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Plain download: the bound service is asked directly, or the service
                            // is started with AUTOPLAY false so nothing plays when it finishes.
                            if (cacheService != null)
                            {
                                cacheService.downloadDefault(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case ContextMenuIdCancelDownload:
                {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case ContextMenuIdPlayNow:
            case ContextMenuIdPlayNowUrl:
                {
                    // Both play-now groups play the row at once through playTrack, which sends a
                    // PLAY intent and binds if needed.
                    playTrack(playlistIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case ContextMenuIdPause:
                {
                    // Pause and stop only act when the service holds this playlist and the row is
                    // its current item; the service is first told not to auto-start before the
                    // intent is sent.
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex))
                        {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

            case ContextMenuIdStop:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex))
                        {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

            case ContextMenuIdSeekToStart:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Seek to start rewinds the service when the row is playing here;
                        // otherwise only the saved cache progress is reset. Either way the adapter
                        // redraws so the row's progress display updates.
                        boolean changed = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex))
                        {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                // Reset any playback position we have saved
                                cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            }
                            changed = true;
                        }
                        else
                        if (cacheService != null)
                        {
                            // Reset any playback position we have saved
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case ContextMenuIdRemoveDownload:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            // Deleting uses the bound service when there is one, otherwise a
                            // DELETE intent starts the cache service with the row's URI.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            default:
                return(super.onContextItemSelected(item));
        }
        // Reached by every handled group, including those that end up doing nothing because a null
        // check failed.
        return(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu options from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is shown the item is forced into the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is remembered so the spinner can be started and stopped later; without the
        // refresh action it is removed and the field cleared.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshItem is
            // known.
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the appropriate shuffle mode menu item
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                int menuId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = shuffleMenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat mode menu item
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check "off"; ONE_TRACK and ALL_TRACKS check their own
                // items.
                int menuId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = repeatMenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled;
        switch (item.getItemId())
        {
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // handled stays false, so super.onOptionsItemSelected still receives the item
                // after the shuffle mode is changed.
                handled = false;
                // Don't display a toast for this case
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                // Don't display a toast for this case
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; with none, handled is false and the item goes to
                // the base class.
                if (playlist != null)
                {
                    // Don't display a toast for this case
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    // Don't display a toast for this case
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    // Don't display a toast for this case
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop goes to the service as an intent; without a service the item is still
                    // reported as handled.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                {
                    // A prepared service supplies the text: its now-playing title unless that is
                    // the "no track" placeholder, followed by the URI for remote items. Otherwise
                    // the playlist's current item is described.
                    String message = "";
                    if ((audioService != null) && audioService.isPrepared())
                    {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        {
                            message = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Example: title "Song" and a remote current item give the listening_to
                        // text for "Song", a space, then the item's URI.
                        if ((currentItem != null) && currentItem.isRemote())
                        {
                            if (message.length() > 0)
                            {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                    else
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        message = describeItem(playlist.getCurrentItem());
                    }
                    // With nothing to describe, the message names the app through the brand name.
                    if (message.length() == 0)
                    {
                        String appName = AppBranding.getBrandName(this, defaultColor);
                        message = getString(R.string.listening_to, appName);
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved first because the expanded playlist will rebuild the
                // rows.
                savePlaybackState();

                // Expand the playlist then display any updates
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return(super.onOptionsItemSelected(item));
        }
        return(true);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DialogIdTrackInfo:
                // Fills the info dialog; each optional field shows its heading, line and text
                // together only when its value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // Set the text of each field
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title falls back to the "no title" string instead of
                        // hiding the field.
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show/hide the artist field as appropriate
                    int visibility = View.GONE;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist is blank after applyShoutcastInfo, so it only shows when a metadata
                    // lookup filled trackInfoArtist.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        visibility = View.VISIBLE;
                        if (heading != null)
                        {
                            heading.setVisibility(visibility);
                        }
                        if (line != null)
                        {
                            line.setVisibility(visibility);
                        }
                        if (artistField != null)
                        {
                            artistField.setText(trackInfoArtist);
                            artistField.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (artistField != null)
                        {
                            artistField.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the album field as appropriate
                    visibility = View.GONE;
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Album follows the same rule as artist.
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        visibility = View.VISIBLE;
                        if (heading != null)
                        {
                            heading.setVisibility(visibility);
                        }
                        if (line != null)
                        {
                            line.setVisibility(visibility);
                        }
                        if (albumField != null)
                        {
                            albumField.setText(trackInfoAlbum);
                            albumField.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (albumField != null)
                        {
                            albumField.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the year field as appropriate
                    visibility = View.GONE;
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);
                    // Year follows the same rule as artist.
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        visibility = View.VISIBLE;
                        if (heading != null)
                        {
                            heading.setVisibility(visibility);
                        }
                        if (line != null)
                        {
                            line.setVisibility(visibility);
                        }
                        if (yearField != null)
                        {
                            yearField.setText(trackInfoYear);
                            yearField.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (yearField != null)
                        {
                            yearField.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the shoutcast field as appropriate
                    visibility = View.GONE;
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The Shoutcast block is non-empty only for live streams whose lookup returned
                    // info other than the empty instance.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        visibility = View.VISIBLE;
                        if (heading != null)
                        {
                            heading.setVisibility(visibility);
                        }
                        if (line != null)
                        {
                            line.setVisibility(visibility);
                        }
                        if (shoutcastField != null)
                        {
                            shoutcastField.setText(trackInfoShoutcast);
                            shoutcastField.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastField != null)
                        {
                            shoutcastField.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the description field as appropriate
                    visibility = View.GONE;
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The scroll restore hangs off the description because it is the last and
                    // longest field in the scroll view.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        visibility = View.VISIBLE;
                        if (heading != null)
                        {
                            heading.setVisibility(visibility);
                        }
                        if (line != null)
                        {
                            line.setVisibility(visibility);
                        }
                        if (descriptionField != null)
                        {
                            descriptionField.setText(trackInfoDescription);
                            descriptionField.setVisibility(visibility);

                            // Restore the user's scroll location
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out; before
                                // layout the view has no content to scroll.
                                scroller.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionField != null)
                        {
                            descriptionField.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DialogIdGettingTrackInfo:
                {
                    // A null pending item means there is nothing to look up, so the spinner is
                    // removed with an error toast.
                    final AudioItem item = pendingItem;
                    if (item != null)
                    {
                        // Live streams and files take different lookups: a Shoutcast query for
                        // streams, metadata for assets and remote files.
                        if (item.type.isLiveStream())
                        {
                            // A stream gets a Shoutcast lookup only when its URI differs from
                            // lastBadHtml; otherwise the dialog opens with empty Shoutcast info.
                            if (isNewHtml(item.uri))
                            {
                                pendingItem = item;
                                // The listener is given the activity and the item so the result
                                // can be delivered for that item when the task ends.
                                ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio596580BadHtmlListener(this, item));
                                infoTask = task;
                                task.execute(item.uri);
                            }
                            else
                            {
                                // A repeated stream URI shows the dialog at once with empty
                                // Shoutcast info and no network task.
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        }
                        else
                        {
                            pendingItem = item;
                            TrackInfoCallback getTrackInfoTask = new Audio596580TrackInfoCallback(this, item);

                            // Bundled assets are read from an AssetFileDescriptor; other items are
                            // fetched by URI with RemoteTrackInfoTask.
                            if (item.isAsset())
                            {
                                AssetMetadataTask assetTask = new AssetMetadataTask(getTrackInfoTask);
                                infoTask = assetTask;
                                try
                                {
                                    String filename = item.uri;
                                    // The asset path is the playlist folder joined with the file
                                    // name, e.g. folder "sounds" and uri "a.mp3" give
                                    // "sounds/a.mp3"; a null or empty folder leaves the uri alone.
                                    String folder = (playlist != null) ? playlist.folder : Playlist.FOLDER;
                                    if ((folder != null) && !folder.equals(""))
                                    {
                                        filename = folder + "/" + filename;
                                    }
                                    // openFd throws IOException for a missing or compressed asset.
                                    // The catch then shows the item's own title and description.
                                    AssetFileDescriptor afd = getAssets().openFd(filename);
                                    // openFd throws IOException for a missing or compressed asset;
                                    // the catch then shows the item's own title and description.
                                    assetTask.execute(afd);
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                    infoTask = null;
                                    pendingItem = null;

                                    // Remove the "getting info" spinner
                                    if (handler != null)
                                    {
                                        // The placeholder dialog is posted rather than shown
                                        // directly, since onPrepareDialog is still running for the
                                        // spinner.
                                        handler.post(new Audio596580ShowPlaceholderInfoRunnable(this, item));
                                    }
                                }
                            }
                            else
                            {
                                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(getTrackInfoTask);
                                infoTask = remoteTask;
                                // infoTask is set before execute so a cancel from the spinner can
                                // reach the running task.
                                remoteTask.execute(item.uri);
                            }
                        }
                    }
                    else if (handler != null)
                    {
                        // A null pending item means there is nothing to look up; the posted
                        // runnable shows the error toast.
                        handler.post(new Audio596580ErrorToastRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DialogIdTrackInfo:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog takes it as its whole content;
                // the field keeps it for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return(new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so a later rotation does not bring
                        // the dialog back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create());

            case DialogIdGettingTrackInfo:
                ProgressDialog gettingDialog = new ProgressDialog(this);
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back on the spinner cancels the lookup; removeDialog drops the managed
                        // dialog, so the next request builds a new one through onCreateDialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DialogIdGettingTrackInfo);
                        }
                    }
                });
                return(gettingDialog);
        }
        return(super.onCreateDialog(id));
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is not older than maxAge;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.action.LOAD", null, this, Audio596580_PlaylistManager.class);
        loadIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio596580_playlist.json");
        loadIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Registers an empty playlist shell with the manager, hands it the four resource arrays and
     * asks it to expand and then save; PLAYLIST_EXPANDED delivers the result and stops the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596580_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the one used in onCreate, so the expanded list and a directly built list
        // carry the same identity.
        builder.id = "Audio596580/playlist_1035534_893159_596580";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio596580_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596580_track_files);
        expandIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596580_track_titles);
        expandIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596580_track_descriptions);
        expandIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596580_track_types);

        expandIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio596580_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the file itself, which is why the EXPANDED
        // handler does not call savePlaylist.
        expandIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    void refreshList()
    {
        // The cache sync runs first so row states are being reconciled while the adapter is set
        // up.
        syncCache();
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596580));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // See if we need to restore the list to a specific location
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0
            // if none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist, nothing restarts, yet
                // autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh there is nothing to start, and refreshPending keeps
                // its value.
                if (!refreshPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    // Copies the service's playback state into a freshly loaded playlist and hands it to the service
    private void syncWithService(Playlist restorePlaylist)
    {
        // Copies the service's selection and player state into a freshly loaded playlist, then
        // makes that playlist the service's own.
        if ((audioService != null) && (restorePlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list no longer matches ours, the restore only continues if
                // isSame still relates it to the new list; otherwise nothing is copied and the
                // service keeps its list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSame(restorePlaylist))
                    {
                        return;
                    }

                    // Is the item selected in the service's playlist still the one playing?
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if its item is what is actually
                    // playing; otherwise the playing item is searched in the new list by item,
                    // then by URI.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = restorePlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                // Look for the same URL as what is playing
                                currentIndex = restorePlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // Restore the selected item
                    if (restorePlaylist.isValidIndex(currentIndex))
                    {
                        // An index of -1 or one out of range leaves the new list's selection
                        // unchanged.
                        restorePlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's player state is copied onto the new list; savePlaybackState later
                // stores it by name.
                restorePlaylist.playerState = audioService.getState();
            }

            // Apply the restored playlist to the service
            audioService.setPlaylist(restorePlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean isFileCached(String filename)
    {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service maps it to; null or empty names give false without touching the file
        // system.
        return((cacheService != null) && (filename != null) && (filename.length() > 0) && new File(cacheService.getFilePath(filename)).exists());
    }

    private void applyThemeColors(int color)
    {
        // -1 means no color was supplied, so the toolbar theme's text color is used; if the theme
        // attribute does not resolve, activeColor keeps its previous value.
        if (color == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is dimmed through ThemeUtils only when the
        // toolbar theme resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        // Play, pause, previous, next and the time and title texts use the active color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // retint them for the current mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable
        // and tints it inactive; any other mode does the same as SEQUENTIAL and returns early.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color;
            switch (mode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored enum name is parsed with valueOf, which throws IllegalArgumentException
            // for a name that is not a ShuffleMode constant.
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        // The playlist, the service and SEQUENTIAL are only consulted when no preferences object
        // is returned.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return(mode);
    }

    private void setShuffleMode(ShuffleMode mode, String toast)
    {
        // Shuffling our list reorders it at once; SEQUENTIAL only sets the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist loadedPlaylist = null;
        if (audioService != null)
        {
            loadedPlaylist = audioService.getPlaylist();
        }
        if (loadedPlaylist != null)
        {
            loadedPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                // Only shuffle the service's list if it differs from the current list
                boolean playingSelectedList = false;
                if (playlist != null)
                {
                    // The service's list is shuffled separately only when sharesOrderWith reports
                    // it does not share its order with ours.
                    playingSelectedList = loadedPlaylist.sharesOrderWith(playlist);
                }
                if (!playingSelectedList)
                {
                    loadedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Persist the new setting so we can restore it if we or the service are suspended
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by enum name under PLAYLIST_MODE, the key getShuffleMode
                // reads; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Callers pass a toast message only from the shuffle button; menu changes pass null, so no
        // toast is shown.
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(RepeatMode mode)
    {
        // ALL_TRACKS first applies a colorPrimary filter, but the shared setColorFilter after the
        // switch replaces it, so the icon ends up tinted activeColor; OFF ends inactiveColor,
        // ONE_TRACK gets the repeat-one drawable.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color;
            switch (mode)
            {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Stored under REPEAT_MODE; valueOf throws IllegalArgumentException for a name that is
            // not a RepeatMode constant.
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return(mode);
    }

    private void setRepeatMode(RepeatMode mode, String toast)
    {
        // The new mode is pushed to the service and to our playlist, then the icon is retinted and
        // the mode saved to preferences.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Persist the new setting so we can restore it if we are suspended
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Written under REPEAT_MODE, the key getRepeatMode reads first, with a synchronous
                // commit.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    // Reuses a single toast so rapid changes replace each other
    private void showToast(String message)
    {
        // One toast object is reused, so quick mode changes replace the shown text instead of
        // stacking toasts; empty or null messages show nothing.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        // A row tap starts that track through playTrack, the same path as the play-now menu
        // action.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The header is the track title, or a generic title when the row has no item; the item id
        // of each entry is the row position, which onContextItemSelected reads back.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(ContextMenuIdTrackInfo, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the flag and a phone radio; notification and alarm
                // entries only need their flags.
                if (ringtoneEnabled && hasCellularService())
                {
                    menu.add(ContextMenuIdSetAsRingtone, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(ContextMenuIdSetAsNotificationTone, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(ContextMenuIdSetAsAlarmTone, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(ContextMenuIdShareLink, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private boolean hasCellularService()
    {
        // A missing TelephonyManager counts as having cellular service; only PHONE_TYPE_NONE
        // returns false.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return(result);
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps RingtoneManager types to their display names for the failure toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String result;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return(result);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no separate write-settings grant, so the check always passes
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return(Settings.System.canWrite(this));
        }
        return(true);
    }

    private void requestWriteSettingsThenSet(final int menuId, final int playlistIndex)
    {
        // The request is parked before the dialog shows, so onActivityResult can resume it after
        // the settings screen returns.
        pendingType = menuId;
        pendingItemPosition = playlistIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the write-settings screen for this
                        // application's package; the result returns under
                        // RequestIdWriteSoundsAndReturnIfGranted.
                        intent.setData(Uri.parse("package:com.evdatro.kpopringtoneoffline"));
                        startActivityForResult(intent, RequestIdWriteSoundsAndReturnIfGranted);
                        break;

                    default:
                    {
                        // Negative button and cancel both clear the parked request, so a later
                        // result does not resume it.
                        pendingType = -1;
                        pendingItemPosition = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingItemPosition = -1;
            }
        };

        showConfirmDialog(message, continueListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons; its switch tells them apart by the button id.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void startSetRingtoneService(int playlistIndex, int type)
    {
        // Checks in order: external storage mounted, a playlist present, a valid row, not a live
        // stream, then phone capability for ringtones; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem selectedItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(playlistIndex))
                {
                    selectedItem = playlist.getItem(playlistIndex);
                }
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        // Live streams cannot become tones; the toast names the sound type through
                        // getSoundTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone radio; notification and alarm sounds do not. Example:
                    // no phone and TYPE_RINGTONE shows the Wi-Fi toast, while TYPE_ALARM still
                    // starts the service.
                    if ((hasCellularService() || (type != RingtoneManager.TYPE_RINGTONE)))
                    {
                        // The service receives the whole item, the playlist folder and the tone
                        // type; its result comes back as a local RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // The menu ID doubles as the permission request code
    private void setSoundWithPermission(int menuId, int position)
    {
        // The request is parked first because the permission result arrives later through
        // onRequestPermissionsResult.
        pendingType = menuId;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the explanation dialog asks first; only its
            // OK button issues the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType holds the menu id, so the permission request
                                    // code is again one of the three tone group ids.
                                    ActivityCompat.requestPermissions(Audio596580.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;

                                default:
                                {
                                    pendingType = -1;
                                    pendingItemPosition = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingItemPosition = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuId);
            }
        }
        else
        {
            // With storage permission already granted the service starts at once and the parked
            // request is cleared.
            switch (menuId)
            {
                case ContextMenuIdSetAsRingtone:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case ContextMenuIdSetAsNotificationTone:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ContextMenuIdSetAsAlarmTone:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingItemPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // requestCode is the tone group id set in setSoundWithPermission; the row comes from
        // pendingItemPosition.
        switch (requestCode)
        {
            case ContextMenuIdSetAsRingtone:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied and nothing starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case ContextMenuIdSetAsNotificationTone:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ContextMenuIdSetAsAlarmTone:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared after every result, handled or not.
        pendingType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RequestIdWriteSoundsAndReturnIfGranted:
                // Write-settings access is checked again after the system screen returns, because
                // its result code does not report whether access was granted.
                if (canWriteSettings())
                {
                    // All set, resume the request
                    if (pendingType != -1)
                    {
                        if (pendingItemPosition != -1)
                        {
                            // Resuming through setSoundWithPermission continues with the storage
                            // permission step before the service starts.
                            setSoundWithPermission(pendingType, pendingItemPosition);
                        }
                    }
                }
                else
                {
                    // Fail
                    pendingType = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setCurrentTimeText(String time)
    {
        // The view is looked up on first use and cached; a missing view makes the call a no-op.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String statusText)
    {
        // statusText is updated even when the title view is missing, since onSaveInstanceState and
        // the stop handling read it.
        this.statusText = statusText;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    private void stopRefreshAnimation()
    {
        // Collapsing the action view ends the spinner; startProgressPending is cleared so
        // onCreateOptionsMenu does not start it again.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    void startRefreshAnimation()
    {
        /* If the refresh item isn't available yet, remember to start the animation
         * once the options menu has been created.
         */
        startProgressPending = (refreshItem == null);

        // With the item known the spinner starts now; otherwise startProgressPending makes
        // onCreateOptionsMenu start it.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands our playlist to the service, so pressing play switches the
                    // service to this list even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of our list is played, or 0 when there is no playlist.
                    playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else
            if (id == R.id.prev)
            {
                // Previous and next are sent to the service only when it holds this playlist;
                // otherwise they just move the selection in our list and redraw the rows.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL tells the playlist the advance came from the user rather than
                        // from a track finishing.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                int resourceId;
                ShuffleMode mode = getShuffleMode();
                // The button toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode turns
                // shuffle off.
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    mode = ShuffleMode.SHUFFLE;
                    resourceId = R.string.audio_shuffle_is_on;
                }
                else
                {
                    mode = ShuffleMode.SEQUENTIAL;
                    resourceId = R.string.audio_shuffle_is_off;
                }
                setShuffleMode(mode, getString(resourceId));
            }
            else
            if (id == R.id.indicator_repeat)
            {
                int resourceId;
                RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each; an unknown mode makes the click do nothing.
                switch (mode)
                {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        resourceId = R.string.repeating_current_song;
                        break;

                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        resourceId = R.string.repeating_all_songs;
                        break;

                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        resourceId = R.string.repeat_is_off;
                        break;

                    default:
                        return;
                }
                setRepeatMode(mode, getString(resourceId));
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URI for
     * remote items, and falls back to the URI when there is no title.
     */
    private String describeItem(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Example: title "Song", artist "A", album "B" and no year give "Song (A, B)";
                // with only an album it is "Song (B)"; with none of the three no brackets are
                // added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else
                    if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                message = title;

                if (item.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else
            {
                // Without a title only a non-empty URI is used; if both are empty the message
                // stays empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    message = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when message is
        // empty.
        return(getString(R.string.listening_to, message));
    }

    // Save the list position and playback state to SharedPreferences
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; when no row is fully visible, NO_POSITION
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // Player state and current track are stored only when a playlist exists;
                        // the list index is stored either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Preferences shared by the audio activities
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file, while list position and
        // playback state use the activity's own getPreferences file.
        return getSharedPreferences("com.evdatro.kpopringtoneoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every refresh, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Without a service, or when the service holds another playlist, the controls are
            // reset to the idle state and the rows redrawn to clear the highlight.
            if ((audioService == null) || !isPlayingThisPlaylist())
            {
                // Reset our player controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Remove highlight from the current playlist item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Enable the seek bar
            seekBar.setEnabled(true);
            // Positions and duration come from the service only once it is prepared; before that
            // the bar stays at 0.
            if (audioService.isPrepared())
            {
                // Update maximum and current positions
                seekBar.setMax(audioService.getDuration());
                // The title is replaced by the now-playing text only when no title view is cached
                // yet or the current text is the "no track" placeholder, so an error message
                // already shown is kept.
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                else
                if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                String currentText;
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    currentText = TimeFormatter.format(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentText = "0:00";
                }
                setCurrentTimeText(currentText);

                int duration = audioService.getDuration();
                String totalText;
                // A duration of -1 shows 0:00 as the total.
                if (duration != -1)
                {
                    totalText = TimeFormatter.format(duration);
                }
                else
                {
                    totalText = "0:00";
                }
                setTotalTimeText(totalText);

                // See if we should update the progress bar
                if (audioService.isPlaying())
                {
                    // Starts the once-per-second progress loop; progressUpdater stops reposting
                    // itself when playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Always listen for the user seeking the track
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // User drags seek the service only when it holds this playlist, but the time
                    // text follows the thumb in every case.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingThisPlaylist())
                        {
                            // Update our media player position
                            audioService.seekTo(progress);
                        }

                        // Display the user's new location
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Play or pause visibility is set last from the service's current state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both objects exist and isSame reports the service's playlist as ours;
        // most playback UI and broadcast handling depends on this test.
        boolean result = (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
        return(result);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this playlist; exactly one of the two buttons is visible
        // after each call.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void stopBlinking()
    {
        // The view is made visible again so a stop during the invisible half of a blink does not
        // leave the time hidden.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the row in our list, then sends PLAY only if the adapter has an item at that index
     * and the service is available; otherwise only the selection changes.
     */
    private void playTrack(int playlistIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(playlistIndex);
        }

        // Notify the adapter our selection has changed
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(playlistIndex) : null;
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                // The service is told not to auto-start on its own; the explicit PLAY intent
                // starts the track.
                audioService.setPlayWhenReady(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", playlistIndex);
                startService(playIntent);
                // Clearing titleView makes the next refreshPlaybackUi take the new track's
                // now-playing text.
                titleView = null;

                // An unbound service is bound with the same play intent; otherwise the controls
                // are refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // Make sure we are ready to refresh the controls and playlist entry
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist object is handed to the manager in memory before the SAVE intent, so the
        // service saves this instance to the named file.
        Intent saveIntent = new Intent("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.action.SAVE", null, this, Audio596580_PlaylistManager.class);
        saveIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio596580_playlist.json");

        // Register the playlist directly
        Audio596580_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * False for null and for the URI last stored in lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        // A null input always gives false.
        boolean result = false;
        if ((html != null) && !html.equals(lastBadHtml))
        {
            result = true;
        }
        return(result);
    }

    // Handles messages from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone results are matched but trigger no change on this screen.
            String action = intent.getAction();
            if ("com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evdatro.kpopringtoneoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Handles messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service was playing our list is decided before playlist is replaced;
                // a service with no playlist counts as playing it.
                boolean isPlayingPlaylist = false;
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)))
                {
                    isPlayingPlaylist = true;
                }

                // Get any state we were restoring and apply it to the playlist
                RepeatMode currentRepeatMode = getRepeatMode();
                // The stored modes are applied to the new list so it keeps the user's shuffle and
                // repeat choice instead of the saved file's.
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio596580_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The service's selection and state are copied into the new list before the
                    // adapter sees it.
                    syncWithService(playlist);

                    // refreshList swaps the adapter's list, restores the scroll position and may
                    // start a pending auto-play.
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the list so we can restore the application state if we are destroyed
                    savePlaylist();

                    // When the service was on our previous list it is switched to the new
                    // instance, so isPlayingThisPlaylist keeps matching.
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Sync up our status with the service
                    refreshPlaybackUi();

                    // If the service reports we are paused already, make sure the UI reflects it
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        // A paused service restarts the time blink, as on service connection.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the list using resources
                expandPlaylist();
            }
            else if ("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, but without an explicit save (the manager saved
                // after expanding) and without a playback UI refresh; the spinner started by
                // expandPlaylist is stopped.
                boolean isPlayingPlaylist = false;
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)))
                {
                    isPlayingPlaylist = true;
                }

                // Get any state we were restoring and apply it to the playlist
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio596580_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stopped even when the manager returned no playlist, so the spinner does not keep
                // running.
                stopRefreshAnimation();
            }
            else if ("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS holds a PlaylistStatus name; valueOf throws IllegalArgumentException for
                // any other string.
                String statusText = intent.getStringExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner; load and save errors
                            // leave the screen as it is.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Once the cache service and the playlist are both there, the rows are brought in line with
     * the audio cache.
     */
    private void syncCache()
    {
        // Needs both the cache service and a playlist; the cache connection and refreshList each
        // call this, so the sync runs once the later of the two is ready.
        if (cacheService != null && playlist != null)
        {
            if (cacheTask != null)
            {
                // The old task is cancelled so two syncs do not write cache states at the same
                // time.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference on its worker thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Handles messages for the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every change, such as a download that ends, redraws the rows; an index that has
            // loaded is also brought in line with the playlist.
            if ("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                // A LOADED broadcast means the cache index has been read, so the rows are
                // reconciled with it.
                Audio596580.this.syncCache();
            }
            // Every cache broadcast, such as a finished download, redraws the rows.
            if (Audio596580.this.recyclerView.getAdapter() != null)
            {
                Audio596580.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    // Handles messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another list's
            // playback never changes these controls.
            boolean isCurrentPlaylist = isPlayingThisPlaylist();
            if (!isCurrentPlaylist)
            {
                // Ignore messages for other audio lists
                return;
            }

            if ("com.evdatro.kpopringtoneoffline.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlayerState constant; valueOf throws for a null or
                // unknown name.
                String stateName = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.STATE");
                intent.getIntExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // While preparing, the title shows the new track and the pause button appears
                    // before sound starts; the position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes everything from the service, which also starts the
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the position; the title is blanked unless it already shows
                    // the "no track" placeholder.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Always refresh the highlight
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row highlights are redrawn after every state change.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evdatro.kpopringtoneoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra moves the bar to 0.
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.evdatro.kpopringtoneoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.evdatro.kpopringtoneoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty now-playing text shows the "no track" string; a non-empty one is
                // blanked while the service is stopped and the title shows something other than
                // that string.
                String text = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null && !statusText.equals(getString(R.string.no_track))))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.evdatro.kpopringtoneoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evdatro.kpopringtoneoffline.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title with its message; a missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Syncs the cache state of each playlist entry with the playback state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; the task reads the playlist and services through it on
         * the worker thread.
         */
        Audio596580 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed, which onPostExecute
         * uses to decide on a redraw.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            Playlist loadedPlaylist = activity.playlist;
            if ((loadedPlaylist != null) && (activity.cacheService != null))
            {
                // Match up our list with the files we are caching or have cached
                boolean cacheAllowed = ConnectionState.isCacheEnabled();
                // Both connection checks are read once per run, so each row in this pass sees the
                // same answers.
                boolean downloadAllowed = ConnectionState.isQueueEnabled();
                if (activity.audioService != null)
                {
                    boolean servicePlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty placeholder stands in for the
                    // playing item, so matches is tested against it rather than a real track.
                    AudioItem playingItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, leaving the remaining rows
                    // for the next sync.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean playing = audioItem.matches(playingItem);
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is allowed and
                                // its file exists; otherwise it is unpinned.
                                if (cacheItem.pinned)
                                {
                                    boolean stayPinned = cacheAllowed && activity.isFileCached(cacheItem.fileName);
                                    if (!stayPinned)
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is pinned when its file exists and
                                    // caching is allowed, otherwise reset to NONE.
                                    boolean canPin = cacheAllowed && activity.isFileCached(cacheItem.fileName);
                                    if (canPin)
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before any
                                // setPinned or setStatus call in this pass.
                                CacheItem.CacheState state = cacheItem.state;

                                // Look for tracks that were started to download but never finished
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Downloads left in QUEUED are restarted when queueing is
                                    // allowed, for cacheable items that are not live streams.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadDefault(audioItem.uri);
                                    }
                                }
                                else
                                // Look for tracks listed as playing that are not the current item
                                if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!servicePlaying || !playing))
                                {
                                    // Rows still marked PLAYING or STREAMING but not the service's
                                    // current item are set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row gets STREAMING, PLAYING or PAUSED from the service;
                            // when the service is neither playing nor paused the row is skipped
                            // with continue.
                            if (servicePlaying && playing)
                            {
                                // Update the current selection to reflect the current state
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                activity.cacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Sync up all entries
                    int count = activity.playlist.size();
                    // Without a playback service only pinning and downloaded states are
                    // reconciled; playback states are left alone.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    boolean canPin = cacheAllowed && activity.isFileCached(cacheItem.fileName);
                                    if (!canPin)
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canPin = cacheAllowed && activity.isFileCached(cacheItem.fileName);
                                    if (canPin)
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The primitive is autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list view still exists.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup; the entries already updated keep their new states.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
}
