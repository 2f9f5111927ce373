/*
 * Shows one audio playlist as a scrolling list under a play bar, and drives playback, ringtone
 * setting, sharing, track info and caching through started and bound services. The playlist is
 * built at once from resource arrays, or, when the tracks need expanding, it comes from a playlist
 * manager service that loads, expands and saves it and reports back by local broadcast.
 * PlaylistManagerReceiver then adopts that playlist and refreshAdapter redraws the rows. onStart
 * binds the playback and cache services and registers four receivers, and onStop undoes each of
 * them. Most UI helpers look their views up lazily and do nothing when a view is absent.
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
 * Row taps and row context menus from PlaylistAdapter come to this activity, and so do clicks on
 * the play bar buttons. The state they share lives in the fields below. CacheSyncTask also reads
 * several of these fields from its background thread.
 */
public class Audio595570 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {
    /**
     * Playback service taken from the binder in playbackServiceConnection. It is null until the
     * service connects and again after onDestroy, so most callers test it first.
     */
    private AudioService audioService;
    /**
     * Holds the uri of the last live stream whose status page fetch failed with a bad page or an
     * HTTP error. onPrepareDialog skips the fetch for that same uri. The value survives recreation
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog is open. It is saved with the instance state, and onCreate
     * uses it to pick a zero max age when the playlist is reloaded.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so a recreated activity can start the fetch again when that dialog is prepared.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoPreparer metadataTask;
    /**
     * Text for the info dialog, filled by fillTrackInfo or by the TrackInfoCallback in
     * onPrepareDialog. Each field that is null or empty hides its section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it, onPrepareDialog applies
     * it after layout, and it is set back to 0 whenever a new info result is shown.
     */
    int trackInfoScrollY;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    private static boolean initialized = true;
    /**
     * One instance shared by every activity of this class; isParentReachable asks it with the key
     * material.
     */
    private static ActivityParentHelper parentActivityChecker = new ActivityParentHelper();
    private Playlist playlist;
    /**
     * When set, the next service connection or refreshAdapter starts track 0 if the service is
     * free. onCreate clears it, and so does each path that acts on it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Whether the track arrays must be expanded through the playlist manager. It decides whether
     * onRestart reloads or expands the playlist and whether onStop saves it. It is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action from the options menu. It is null until the menu is built, and it stays
     * null when needRefreshAction removed that action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before the menu existed, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set only for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheApi musicSession;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Stays -1 until onCreate fills it from AppBranding. The share paths use it for their fallback
     * text.
     */
    int brandId = -1;
    private int rotation = -1;
    /**
     * Holds the menu choice (1 ringtone, 2 notification, 3 alarm) and the track that wait for a
     * permission. A value of -1 in both means nothing is pending. The choice also serves as the
     * request code of the storage permission request.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    private boolean serviceBound;
    /**
     * Set when a bind goes out, and cleared in onStop together with serviceBound. onStart checks
     * it so that it does not bind a second time while the first bind is still waiting for
     * onServiceConnected.
     */
    private boolean bindRequested;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    private boolean titleBlinkVisible;
    /**
     * Created in the constructor, so everything posted to it runs on the thread that built the
     * activity. The info dialog code moves its work to that thread through this handler.
     */
    private final Handler handler;
    private Blinker titleBlinkTimer;
    private Runnable progressUpdater;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none. Whichever comes
     * first, the playback service connection or refreshAdapter, uses it and resets it to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * Sets the field defaults and builds the blink timer, the progress updater and both service
     * connections. Nothing here touches views or services. The active and inactive colors start
     * out equal until applyControlColors runs.
     */
    public Audio595570() {
        this.showingTrackInfo = false;
        this.refreshPending = false;
        this.retainingInstance = false;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        this.titleBlinkTimer = new Blinker(new Runnable() {
            public void run() {
                if (Audio595570.this.currentTimeView != null) {
                    // The label alternates between visible and invisible to mark a paused
                    // track. stopTitleBlink restores it to visible so it is never left hidden.
                    Audio595570.this.currentTimeView.setVisibility(Audio595570.this.titleBlinkVisible?View.VISIBLE:View.INVISIBLE);
                    Audio595570.this.titleBlinkVisible = !Audio595570.this.titleBlinkVisible;
                }

            }
        });
        // Polls the service position once a second and reposts itself through the seek bar. The
        // chain ends as soon as the service stops playing, and updateControls starts a new chain
        // when playback is seen again.
        this.progressUpdater = new Runnable() {
            public void run() {
                if (Audio595570.this.audioService != null && Audio595570.this.seekBar != null) {
                    int progress = Audio595570.this.audioService.getCurrentPosition();
                    // A position of -1 means none is known, so the label falls back to 0:00.
                    if (progress != -1) {
                        Audio595570.this.seekBar.setProgress(progress);
                        Audio595570.this.setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        Audio595570.this.seekBar.setProgress(progress);
                        Audio595570.this.setCurrentTimeText("0:00");
                    }

                    // Reposting only while the service plays keeps the loop from running on for a
                    // paused or stopped track.
                    if (Audio595570.this.audioService.isPlaying()) {
                        Audio595570.this.seekBar.postDelayed(Audio595570.this.progressUpdater, 1000L);
                    }

                }
            }
        };
        this.autoPlayTrack = -1;
        // Runs when the playback service binds. It redraws the controls, restarts the pause blink,
        // reconciles the two playlist objects and then plays any pending track.
        this.playbackServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The service object is read through the binder's serviceRef. The code that
                // follows checks audioService for null before it uses it.
                Audio595570.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio595570.this.serviceBound = true;
                Audio595570.this.updateControls();
                if(Audio595570.this.audioService != null && Audio595570.this.isPlayingThisPlaylist()
                        && Audio595570.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio595570.this.startTitleBlink();
                }
                // Nothing is reconciled until both sides exist. A playlist that arrives later is
                // handed over by PlaylistManagerReceiver instead.
                if(Audio595570.this.playlist != null && Audio595570.this.audioService != null) {
                    Playlist serviceList = Audio595570.this.audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that isSame reports as
                    // this one, the service's instance replaces the activity's, and both then
                    // share one object. A missing or empty service list instead receives the
                    // activity's playlist.
                    if(serviceList != null && serviceList.size() != 0) {
                        if(Audio595570.this.playlist.isSame(serviceList)) {
                            Audio595570.this.playlist = serviceList;
                            Audio595570.this.audioService.resumePosition = 0;
                            Audio595570.this.audioService.setPlayWhenReady(false);
                            PlaylistAdapter serviceAdapter = (PlaylistAdapter) Audio595570.this.recyclerView.getAdapter();
                            if (serviceAdapter != null) {
                                serviceAdapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        Audio595570.this.audioService.setPlaylist(Audio595570.this.playlist);
                        Audio595570.this.audioService.resumePosition = 0;
                        Audio595570.this.audioService.setPlayWhenReady(false);
                    }
                    // A track passed in the launching intent wins over a pending refresh, and both
                    // flags are cleared once acted on. Example: AutoPlayTrack 4 plays index 4 and
                    // leaves autoPlayTrack at -1.
                    if (Audio595570.this.autoPlayTrack >= 0) {
                        Audio595570.this.playTrack(Audio595570.this.autoPlayTrack);
                        Audio595570.this.autoPlayTrack = -1;
                        Audio595570.this.refreshPending = false;
                    } else if(Audio595570.this.refreshPending) {
                        Audio595570.this.playTrack(0);
                        Audio595570.this.refreshPending = false;
                    }
                }

                // The mode icons are read from preferences, so they are redrawn even when no
                // playlist exists yet.
                Audio595570.this.updateModeIcons();
            }

            public final void onServiceDisconnected(ComponentName componentName) {
                Audio595570.this.serviceBound = false;
            }
        };
        // On bind, the cache service is pointed at its files and a cache sync starts at once, so
        // the rows show the cache state without waiting for a broadcast.
        this.cacheServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio595570.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio595570.this.cacheServiceBound = true;
                Audio595570.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio595570.this.audioCacheService.loadFile("Audio595570_cache.dat");
                Audio595570.this.syncCache();
            }

            public final void onServiceDisconnected(ComponentName componentName) {
                Audio595570.this.cacheServiceBound = false;
                Audio595570.this.musicSession = null;
            }
        };
    }

    /**
     * Builds the share text for an item: the title, then album, artist and year in brackets where
     * present, then the uri for remote items, all placed into the listening_to format. Example:
     * title Song, album A, no artist, year 2001 gives Song (A, 2001). An item with no title uses
     * only its uri. A null item passes an empty argument to the format.
     */
    private String buildListeningText(AudioItem audioItem) {
        String nowPlayingText = "";
        String albumText = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas appear only between parts that exist. Example: artist B alone gives Song
                // (B), and artist B with year 2001 gives Song (B, 2001).
                if(hasAlbum || hasArtist || hasYear) {
                    albumText = albumText + title + " (";
                    if(hasAlbum) {
                        albumText = albumText + album;
                        if(hasArtist) {
                            albumText = albumText + ", " + artist;
                        }

                        if(hasYear) {
                            albumText = albumText + ", " + year;
                        }
                    } else if(hasArtist) {
                        albumText = albumText + artist;
                        if(hasYear) {
                            albumText = albumText + ", " + year;
                        }
                    } else if(hasYear) {
                        albumText = albumText + year;
                    }

                    albumText = albumText + ")";
                } else {
                    albumText = albumText + title;
                }

                // The title is non-empty at this point, so a remote item always gets a space and
                // then its uri.
                if(audioItem.isRemote()) {
                    if(albumText.length() > 0) {
                        albumText = albumText + " ";
                    }

                    albumText = albumText + audioItem.uri;
                }

                nowPlayingText = albumText;
            } else {
                String url = audioItem.uri;
                if(url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of the set-sound flow, reached once writing system settings is allowed. It
     * stores the choice as pending and asks for storage write permission, or starts
     * SetRingtoneService at once when that permission is already granted. The menu choice is used
     * as the request code, so onRequestPermissionsResult can tell which sound type to finish.
     */
    private void saveWithStoragePermission(int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        int res = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(res != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a reason should be shown, the request goes out only after the
            // user presses OK in the reason dialog. The negative button, any other button and a
            // cancel all clear the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // DialogInterface defines -2 as the negative button and -1 as the
                            // positive button.
                            case -2:
                                Audio595570.this.pendingRingtoneType = -1;
                                Audio595570.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio595570.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio595570.this.pendingRingtoneType);
                                break;
                            default:
                                Audio595570.this.pendingRingtoneType = -1;
                                Audio595570.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio595570.this.pendingRingtoneType = -1;
                        Audio595570.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No reason dialog is needed here, so the platform permission prompt opens
                // directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Menu type 3 (alarm) becomes TYPE_ALARM. startSetRingtoneService and
            // getRingtoneTypeName work with the RingtoneManager types only.
            switch(ringtoneType) {
                case 1:
                    this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. PlaylistManagerReceiver listens for the manager's LOADED and NOT_LOADED
     * broadcasts. onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0
     * when track info is being restored.
     */
    private void startPlaylistLoad(long expandTimeoutMs) {
        Intent loadIntent = new Intent("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.action.LOAD", null, this, Audio595570_PlaylistManager.class);
        loadIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio595570_playlist.json");
        loadIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", expandTimeoutMs);
        this.startService(loadIntent);
    }

    /**
     * Fills the info dialog fields from an item and optional stream metadata. This path never sets
     * artist, album or year, so those sections stay hidden. Example: item title Radio with
     * metadata song title Hit gives Radio, two line separators, then Hit. An empty song title
     * leaves just Radio.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastText;
        // The comparison with ShoutcastInfo.empty() is by reference, not equals. The Shoutcast
        // block lists online status, current and unique listeners, peak, maximum and bitrate, one
        // per line.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description always comes from the item itself, whatever the metadata holds.
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends an info fetch and shows its result. The task and the pending item are cleared at once.
     * The dialog work is posted through the handler, so it runs on the activity's thread even when
     * a task callback calls this method. The progress dialog (id 3) is removed before the info
     * dialog (id 2) is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio595570.this.removeDialog(3);
                    Audio595570.this.fillTrackInfo(item, metadata);
                    // A new result always starts scrolled to the top.
                    Audio595570.this.trackInfoScrollY = 0;
                    Audio595570.this.showingTrackInfo = true;
                    Audio595570.this.showDialog(2);
                    Audio595570.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Starts the toggling of the current-time label that marks a paused track. The service
     * connection, the Paused broadcast and a playlist load each call it.
     */
    private void startTitleBlink() {
        if (this.titleBlinkTimer != null) {
            this.titleBlinkTimer.start();
        }
    }

    /**
     * Sets the seek bar and the time label to zero. The bar is looked up first when onStop has
     * cleared the cached reference.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Redraws both mode indicators from the stored preferences.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for that name. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the activity's current one, newPlaylist keeps
                // its own index. Otherwise the service's list must be the same playlist as
                // newPlaylist, or the service is left untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the playing item is looked up in newPlaylist, first as an
                    // item and then by uri. Example: the service sits on index 2 while its playing
                    // item is at index 5 of the new list, so index 5 is chosen. With no playing
                    // item the index stays -1 and newPlaylist keeps its own.
                    int curIndex = servicePlaylist.getCurrentIndex();
                    if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), this.audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            curIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // The player state is copied, so the new list reports the same state as the list
                // it replaces. The resume position is zeroed once the list is handed over.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * The seek bar, the prev and next buttons, the service broadcasts and the play and pause
     * display act on the service only while this holds.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action's view as a progress marker. When the options menu does not exist
     * yet, the request is stored in progressWhenReady and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Collapses the refresh action and drops any stored request, so a later menu build does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Brings the play bar in line with the service. While the service is on this playlist it sets
     * the maximum, position, times and title, and starts the once-a-second progress loop if
     * playing. Otherwise it disables and zeroes everything, shows no_track, stops the blink and
     * redraws the rows. The seek bar is looked up again on each call because onStop clears it.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set from the service only when no title view is cached, no
                    // status is known, or the status still reads no_track. Any other text already
                    // shown is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int millis = this.audioService.getCurrentPosition();
                    String timeText;
                    if(millis != -1) {
                        this.seekBar.setProgress(millis);
                        timeText = TimeFormatter.format(millis);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    millis = this.audioService.getDuration();
                    timeText = "0:00";
                    if(millis != -1) {
                        timeText = TimeFormatter.format(millis);
                    }

                    this.setTotalTimeText(timeText);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on every call. A user drag seeks the service only
                // while it is on this playlist, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio595570.this.audioService != null) {
                            if(Audio595570.this.isPlayingThisPlaylist()) {
                                Audio595570.this.audioService.seekTo(progress);
                            }

                            Audio595570.this.setCurrentTimeText(TimeFormatter.format(progress));

                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // This branch relies on recyclerView, which onCreate sets before onStart or a
                // service connection can call this method.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the playlist manager to write the playlist to the JSON file named below. The playlist
     * itself goes through the manager's static setCurrentPlaylist and not through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.action.SAVE", null, this, Audio595570_PlaylistManager.class);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio595570_playlist.json");
        Audio595570_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Does nothing while the label has never been looked up. Otherwise it stops the timer and
     * leaves the label visible.
     */
    private void stopTitleBlink() {
        if(this.titleBlinkTimer != null && this.currentTimeView != null) {
            this.titleBlinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri passes.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Plays track i of this playlist. The current index moves, and then the service gets the
     * playlist and a play intent carrying the index. The item is taken from the adapter, so with
     * no adapter, no item at i or no service nothing starts, although the playlist index has
     * already moved.
     */
    private void playTrack(int i) {
        if(playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null?adapter.getItem(i):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", i);
            this.startService(intent);
            // Clearing the cached title view makes the next updateControls set the title again
            // from the service.
            this.trackTitleView = null;
            // When the service is not connected, it is bound with this same intent, and
            // onServiceConnected then redraws the controls.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * Looks the view up on first use. Both time setters do nothing when the layout has no such
     * view.
     */
    private void setTotalTimeText(String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    private void setCurrentTimeText(String currentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    /**
     * statusText keeps the last title even without a view. onSaveInstanceState stores it, and
     * other methods compare it with no_track.
     */
    private void setTrackTitle(String s) {
        this.statusText = s;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }

    }

    /**
     * Pause is shown and play hidden only while the service is playing this very playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying ? isPlayingThisPlaylist() : false;
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Lower-cases the type name and appends the suffix, giving audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only RingtoneManager types are accepted: ringtone, notification, alarm. 3 is the menu's alarm
     * number, not a RingtoneManager type, and throws like any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * First step of the set-sound flow on Android 6.0 and later, when writing settings is not yet
     * allowed. After the user agrees, it opens the system write-settings screen for this package
     * with request code 50, and onActivityResult resumes from the stored pending pair. The
     * negative button, any other button and a cancel clear that pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent writeSettingsIntent;
                switch(which) {
                    case -2:
                        Audio595570.this.pendingRingtoneType = -1;
                        Audio595570.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.evdatro.kpopringtoneoffline"));
                        Audio595570.this.startActivityForResult(writeSettingsIntent, 50);
                        break;
                    default:
                        Audio595570.this.pendingRingtoneType = -1;
                        Audio595570.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio595570.this.pendingRingtoneType = -1;
                Audio595570.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which code. The cancel
     * listener covers a back press and any other cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * One Toast is created on first use and reused afterwards, with new text set before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the play bar. Play, pause, prev, next and the texts take the active color, and the
     * shuffle and repeat indicators take the inactive one. A color of -1 means the toolbar theme's
     * text color. If that theme attribute resolves to 0, the active color keeps its earlier value.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // The inactive color is derived from the active one through the toolbar theme. It equals
        // the active color when no toolbar theme is set.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Runs the checks before setting a sound, and each failed check shows a long toast. Storage
     * must be mounted, a playlist must exist, an item must sit at the index, it must not be a live
     * stream, and a ringtone also needs a telephony radio. ringtoneType must be a RingtoneManager
     * type, because the toasts pass it to getRingtoneTypeName.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without telephony can still set notification and alarm sounds. Only
                    // TYPE_RINGTONE is refused here.
                    if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // On success, SetRingtoneService receives the item, the playlist folder and
                    // the type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
     * it afterwards. A playlist built with no tracks added, carrying the fixed id, the current
     * modes and this class name, is set as the manager's current playlist first. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio595570_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio595570/playlist_1035534_893159_595570";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio595570_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio595570_track_files);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio595570_track_titles);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio595570_track_descriptions);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio595570_track_types);
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio595570_playlist.json");
        intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list. It starts a cache sync, creates the adapter on first use or
     * swaps the playlist into it, and scrolls to the saved first row. It then plays a pending
     * track, but only when the service is stopped or paused on a different playlist, so a service
     * playing anything, or paused on this list, is not interrupted.
     */
    private void refreshAdapter() {
        syncCache();
        // The cache sync above has already started even when there is no list view to fill.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio595570));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Example: AutoPlayTrack 3 with the service paused on another playlist plays index 3,
            // while a playing service starts nothing. Either way autoPlayTrack goes back to -1.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no auto-play track and no pending refresh there is nothing to start, and
                // the method returns early.
                if (!this.refreshPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.refreshPending = false;
        }
    }

    /**
     * NO_POSITION from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is
     * stored as 0. commit writes synchronously, so the state is on disk before the activity goes
     * away.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it inactive. SHUFFLE keeps the current drawable
     * and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Named preferences that hold both modes. They are separate from getPreferences, which holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.evdatro.kpopringtoneoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name and defaults to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode. The fallback through
     * the playlist and then the service applies only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = this.getPrefs();
        if(sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, and ONE_TRACK uses the single-track icon. OFF
     * is tinted with the inactive color and the other two with the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        int color;
        if(repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and stores the name under
     * REPEAT_MODE with a synchronous commit. It toasts the text when there is any; the options
     * menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences sp = this.getPrefs();
        if(sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if(ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Mirrors getShuffleMode. The stored name defaults to OFF, and valueOf throws for a name that
     * is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = this.getPrefs();
        if(sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, and reorders each when
     * shuffle turns on. The service's list is shuffled on its own only when sharesOrderWith
     * reports that it does not share order with the activity's list. Turning shuffle off only
     * changes the mode and reorders nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist aPlaylist = null;
        if(this.audioService != null) {
            aPlaylist = this.audioService.getPlaylist();
        }

        if(aPlaylist != null) {
            aPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = true;
                if(this.playlist != null) {
                    differentPlaylist = !aPlaylist.sharesOrderWith(this.playlist);
                }

                if(differentPlaylist) {
                    aPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sp = this.getPrefs();
        if(sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if(ed != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode and onPrepareOptionsMenu read
                // back.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row is handed to playTrack.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio595570_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.saveWithStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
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
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each change shows a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 names no row, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id chosen in onCreateItemContextMenu names the action and the item id carries the
        // track position. Groups 1 to 4 and 6 are added there.
        int groupId = menuItem.getGroupId();
        // For track info, the item is stored and the progress dialog is opened. onPrepareDialog
        // for id 3 then starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingTrackItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Ringtone, notification and alarm first need permission to write settings and then
        // storage permission. Each step may show a dialog, and the pending pair carries the choice
        // across those steps. A group whose conditions fail breaks out of the switch and is still
        // reported as handled.
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    // The share text comes from buildListeningText. Only an empty text falls back
                    // to the brand name.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = this.buildListeningText(selected);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppBranding.getBrandName(this, this.brandId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads a cacheable, non-live item and plays it afterwards. The play intent
            // carries the index, the playlist id, the manager prefix, the title and a
            // PendingIntent that reloads the playlist file. That play intent is wrapped in its own
            // PendingIntent for the cache service. Each PendingIntent gets a separate request code
            // from RequestCodes.next, so they do not replace one another.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.evdatro.kpopringtoneoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio595570_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio595570_PlaylistManager.createLoadIntent(this, "Audio595570_playlist.json");
                        playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // The bound cache service takes the request directly. Without it, a
                            // DOWNLOAD intent starts the cache service with the same uri and
                            // autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Downloads without autoplay, through the bound service or, when it is not bound,
            // through a DOWNLOAD intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadDefault(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service and sends no intent.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the row, like a tap.
            case 14:
            case 15:
                this.playTrack(itemId);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setPlayWhenReady(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setPlayWhenReady(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Rewinds the row. The current track seeks to 0, and the cache's stored progress for
            // the row's uri is zeroed when the cache is bound. The rows redraw only when something
            // changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", selected.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio595570_activity_title);
        // The controls stub is inflated from music_controls. With NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.brandId == -1) {
            this.brandId = AppBranding.getBrandId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was open or an info fetch was under
        // way, and then the reload below uses a zero max age.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // The launching intent may carry AutoPlayTrack; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        if (!Audio595570_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio595570_track_types, R.array.Audio595570_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start loads with a max age of 86400000 ms, while a recreation
                // with the info dialog open passes 0.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio595570/playlist_1035534_893159_595570";
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio595570_track_files,
                        R.array.Audio595570_track_titles, R.array.Audio595570_track_descriptions,
                        R.array.Audio595570_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.className = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // Without saved state the flags are computed here, because no earlier instance stored
            // them.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio595570_track_types, R.array.Audio595570_track_files);
            }
            if (Audio595570_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors take the toolbar theme's text color.
        this.applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio595570.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio595570.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds the dialog again through onCreateDialog.
                        if (Audio595570.this.metadataTask != null) {
                            Audio595570.this.metadataTask.cancel(true);
                            Audio595570.this.metadataTask = null;
                            Audio595570.this.pendingTrackItem = null;
                            Audio595570.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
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
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first and then rebuilds the playlist from the
            // resource arrays.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a prepared service, the text is its now-playing text unless that reads
            // no_track, plus the uri for a remote item. Otherwise the current playlist item is
            // described by buildListeningText. An empty result falls back to the brand name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppBranding.getBrandName(this, this.brandId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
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
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position is saved every time the screen leaves the foreground.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post, after the text has been laid out
                        // and the view can scroll that far.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio595570.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // For a live stream, metadata is fetched only when its uri differs from
            // lastBadHtml. Otherwise the info opens at once with empty metadata.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.DownloadListener() {
                            @Override
                            public void onInfo(ShoutcastInfo metadata) {
                                Audio595570.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // A stream whose server answered with no status page is not asked again.
                                if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
                                    Audio595570.this.lastBadHtml = item.uri;
                                }
                                Audio595570.this.showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        });
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // Files and remote items get title, album, artist and year through a
                // TrackInfoCallback. The callback fills the fields first and then swaps the
                // progress dialog for the info dialog on the handler's thread.
                this.pendingTrackItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // A null result counts as empty info, so the dialog still opens.
                        TrackInfo info = trackInfo != null ? trackInfo : TrackInfo.empty();
                        String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        Audio595570.this.metadataTask = null;
                        Audio595570.this.pendingTrackItem = null;
                        Audio595570.this.trackInfoTitle = title;
                        Audio595570.this.trackInfoAlbum = album;
                        Audio595570.this.trackInfoArtist = artist;
                        Audio595570.this.trackInfoYear = year;
                        Audio595570.this.trackInfoShoutcast = "";
                        Audio595570.this.trackInfoDescription = item.description;
                        if (Audio595570.this.handler != null) {
                            Audio595570.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio595570.this.removeDialog(3);
                                    Audio595570.this.trackInfoScrollY = 0;
                                    Audio595570.this.showingTrackInfo = true;
                                    Audio595570.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened from the playlist folder, or from Playlist.FOLDER when there
                // is no playlist. Example: folder tones and uri a.mp3 give tones/a.mp3, while a
                // null or empty folder leaves the uri as it is.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : Playlist.FOLDER;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio595570.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other non-live item is read from its uri by RemoteTrackInfoTask.
                RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
                this.metadataTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // With no pending item, the progress dialog is removed at once.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio595570.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Request code 3 is the alarm choice from the menu and maps to TYPE_ALARM, as in
                // saveWithStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio595570_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // The key LastBad7Html must match the one onCreate reads.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The audio cache is bound with the screen; its broadcasts redraw the rows.
        if (!this.cacheServiceBound) {
            // The flag takes bindService's return value, so a bind that fails is tried again on
            // the next start.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.newBroadcastFilter());
        }
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second bind from going out while the first is still waiting for
        // onServiceConnected.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.evdatro.kpopringtoneoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackServiceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdatro.kpopringtoneoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evdatro.kpopringtoneoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        if (cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The playlist is written only when it can expand, and not while the manager is busy with
        // a save or expand.
        if (this.playlistExpandable && !Audio595570_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The unbind runs even when the bind was only requested, because bindService already
        // registered the connection.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Brings cache entries in line with the playlist on a background thread and returns whether
     * any entry changed. For each tracked uri, a pinned entry whose file is gone, or any pinned
     * entry while caching is off, loses its pin. A DOWNLOADED entry is pinned when its file exists
     * and reset to NONE otherwise. onPostExecute redraws the rows when the result is true.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute. The task reads the activity's fields through it from
         * the background thread.
         */
        Audio595570 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsRefresh = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = ConnectionState.isCacheEnabled();
                boolean saveQueue = ConnectionState.isQueueEnabled();
                if (owner.audioService != null) {
                    boolean isPlayingThisPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (isPlayingThisPlaylist) {
                        serviceItem = owner.audioService.getCurrentItem();
                    } else {
                        // For a playlist the service is not on, every PLAYING or STREAMING row is
                        // set to STOPPED below, because the first part of that condition already
                        // holds.
                        serviceItem = AudioItem.empty();
                    }
                    int playListLength = owner.playlist.size();
                    for(int i = 0;i < playListLength;++i) {
                        AudioItem item;
                        if(this.isCancelled()) {
                            break;
                        }
                        item = owner.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(serviceItem);
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                    owner.audioCacheService.setPinned(uri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.audioCacheService.setPinned(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                needsRefresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when the queue setting is on
                            // and the item is cacheable and not a live stream.
                            if (saveQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }

                        // The service's current item takes the service's state: STREAMING or
                        // PLAYING while it plays, PAUSED while paused. Any other state leaves the
                        // entry alone.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the pin and downloaded checks run.
                    int playListLength = owner.playlist.size();
                    for(int i = 0;i < playListLength;++i) {
                        AudioItem item;
                        if(this.isCancelled()) {
                            break;
                        }
                        item = owner.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setPinned(uri, false);
                                needsRefresh = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.audioCacheService.setPinned(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                needsRefresh = true;
                            }
                        }
                    }
                }
            }

            return needsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the rows alone, and so does a result with no change.
            if (!this.isCancelled() && (Boolean) result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    /**
     * Once the cache service and the playlist are both there, the rows are brought in line with
     * the audio cache.
     */
    private void syncCache() {
        if (this.audioCacheService != null && playlist != null) {
            // A running sync is cancelled first, so only the newest task redraws the rows.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.owner = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Registered with AudioCacheService's filter in onStart and removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every change, such as a download that ends, redraws the rows; an index that has
            // loaded is also brought in line with the playlist.
            if ("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio595570.this.syncCache();
            }
            if (Audio595570.this.recyclerView.getAdapter() != null) {
                Audio595570.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the play bar from playback broadcasts. Every broadcast is ignored while the service
     * is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio595570.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evdatro.kpopringtoneoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.STATE");
                intent.getIntExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name, because valueOf throws for
                // anything else.
                switch(AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows the service's title and the pause button and resets the
                    // position to zero.
                    case Preparing:
                        if(Audio595570.this.audioService != null) {
                            Audio595570.this.setTrackTitle(Audio595570.this.audioService.getNowPlayingText());
                        }
                        Audio595570.this.updatePlayPauseButtons(true);
                        Audio595570.this.stopTitleBlink();
                        if(Audio595570.this.seekBar != null) {
                            Audio595570.this.seekBar.setProgress(0);
                        }
                        Audio595570.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped clears a real title to blank but leaves no_track in place.
                    case Stopped:
                        Audio595570.this.resetSeekBar();
                        Audio595570.this.updatePlayPauseButtons(false);
                        Audio595570.this.stopTitleBlink();
                        if(Audio595570.this.statusText != null && !Audio595570.this.statusText.equals(Audio595570.this.getString(R.string.no_track))) {
                            Audio595570.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio595570.this.updateControls();
                        Audio595570.this.updatePlayPauseButtons(true);
                        Audio595570.this.stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the label blink.
                    case Paused:
                        Audio595570.this.updatePlayPauseButtons(false);
                        Audio595570.this.startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Any state change redraws the rows, whose look depends on the player state.
                RecyclerView.Adapter adapter = Audio595570.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if("com.evdatro.kpopringtoneoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio595570.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evdatro.kpopringtoneoffline.extra.SEEK_POSITION", 0);
                    Audio595570.this.seekBar.setProgress(seekPosition);
                    Audio595570.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty text shows no_track. A real text is blanked when the service is stopped and
            // a real title is already showing.
            if("com.evdatro.kpopringtoneoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio595570.this.audioService != null && Audio595570.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio595570.this.statusText != null
                            && !Audio595570.this.statusText.equals(Audio595570.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio595570.this.getString(R.string.no_track);
                }
                Audio595570.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR changes the bar here, putting its message in the title. TRACK_CHANGED
            // leaves the bar as it is.
            if(!"com.evdatro.kpopringtoneoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evdatro.kpopringtoneoffline.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    Audio595570.this.setTrackTitle(errorText);
                }
            }
        }
    }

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
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and an ERROR status of
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service exists and holds no playlist, or
                // one that isSame reports as the activity's old list. Because it is false whenever
                // audioService is null, the setPlaylist call below never meets a null service.
                if (Audio595570.this.audioService == null
                        || Audio595570.this.audioService.getPlaylist() != null && !Audio595570.this.audioService.getPlaylist().isSame(Audio595570.this.playlist)) {
                    updateService = false;
                }
                // The modes are read from preferences before the swap and then set on the new
                // playlist, so the stored choices replace whatever modes the loaded playlist
                // carried.
                Playlist.RepeatMode curPlaylistRepeatMode = Audio595570.this.getRepeatMode();
                Playlist.ShuffleMode curPlaylistShuffleMode = Audio595570.this.getShuffleMode();
                Playlist curPlaylist = Audio595570_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    Audio595570.this.playlist = curPlaylist;
                    Audio595570.this.playlist.repeatMode = curPlaylistRepeatMode;
                    Audio595570.this.playlist.shuffleMode = curPlaylistShuffleMode;
                    Audio595570.this.syncServicePlaylist(Audio595570.this.playlist);
                    Audio595570.this.refreshAdapter();
                    Audio595570.this.updateModeIcons();
                    // The adopted playlist is written back to the file at once.
                    Audio595570.this.savePlaylist();
                    if (updateService) {
                        Audio595570.this.audioService.setPlaylist(Audio595570.this.playlist);
                        Audio595570.this.audioService.resumePosition = 0;
                    }
                    Audio595570.this.updateControls();
                    if (Audio595570.this.audioService != null && Audio595570.this.isPlayingThisPlaylist()
                            && Audio595570.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio595570.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio595570.this.expandPlaylist();
                return;
            }
            if ("com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio595570.this.audioService == null
                        || Audio595570.this.audioService.getPlaylist() != null && !Audio595570.this.audioService.getPlaylist().isSame(Audio595570.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode curPlaylistRepeatMode = Audio595570.this.getRepeatMode();
                Playlist.ShuffleMode curPlaylistShuffleMode = Audio595570.this.getShuffleMode();
                Playlist curPlaylist = Audio595570_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    Audio595570.this.playlist = curPlaylist;
                    Audio595570.this.playlist.repeatMode = curPlaylistRepeatMode;
                    Audio595570.this.playlist.shuffleMode = curPlaylistShuffleMode;
                    Audio595570.this.syncServicePlaylist(Audio595570.this.playlist);
                    Audio595570.this.refreshAdapter();
                    Audio595570.this.updateModeIcons();
                    if (updateService) {
                        Audio595570.this.audioService.setPlaylist(Audio595570.this.playlist);
                        Audio595570.this.audioService.resumePosition = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to hand over.
                Audio595570.this.stopRefreshAnimation();
                return;
            }
            if (!"com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evdatro.kpopringtoneoffline.Audio595570.PlaylistManager.broadcast.ERROR".equals(action)) {
                // When present, the STATUS extra must hold a PlaylistStatus name, because valueOf
                // throws otherwise.
                String statusText = intent.getStringExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio595570.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
