/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, and offers per-track
 * actions such as setting a track as ringtone, notification or alarm sound, sharing it, caching it
 * and showing its details. The list comes from resource arrays, either built directly in onCreate
 * or expanded, loaded and saved by Audio595579_PlaylistManager, whose results arrive as local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers the broadcast
 * receivers, and onStop undoes each of these. The receivers turn service, cache and
 * playlist-manager events into changes to the shared playlist field, the adapter and the playback
 * controls. Shuffle and repeat choices live in a named preferences file and are applied again to
 * every playlist this screen builds or receives.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
 * Acts as the click listener for the control buttons and as both row listeners of PlaylistAdapter,
 * so refreshAdapter passes this activity three times when it builds the adapter.
 */
public class Audio595579 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean sparselyBundled = true;
	/**
	 * A shared helper that isParentReachable consults to decide whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityParentHelper parentHelper = new AndromoActivity.ActivityParentHelper();

	/**
	 * Ids for managed dialogs. While DIALOG_WAIT_FOR_TRACK_INFO shows a spinner, onPrepareDialog
	 * starts a metadata task for it. DIALOG_TRACK_INFO then shows whatever that task stored in the
	 * trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
	/**
	 * startActivityForResult uses this request code to open the system write-settings screen, and
	 * onActivityResult matches it so a pending ringtone action can resume.
	 */
	protected static final int REQUEST_FOR_WRITE_SETTINGS = 50;
	/**
	 * Equal to ringtone type 1, because the storage permission request uses the ringtone type
	 * itself (1, 2 or 3) as its request code.
	 */
	private static final int REQUEST_FOR_WRITE_EXTERNAL_STORAGE = 1;

	// One day; used when the saved playlist is reloaded.
	private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

	/**
	 * Stays -1 until onCreate fills it with the brand id. Share text uses the brand name when it
	 * has nothing better to say.
	 */
	int appNameId = -1;

	/**
	 * These two fields remember the ringtone type (1 ringtone, 2 notification, 3 alarm) and the
	 * track index across permission prompts. Both at -1 means nothing is pending, and each
	 * decline, cancel or finished request sets both back to -1.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle. Several paths compare it with the no_track
	 * string to decide whether to overwrite the title, and it is saved in the instance state.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected resolves it, and set to null again in onDestroy, so nearly
	 * every playback path checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService, and is set again on connection. onStop unbinds only
	 * when it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Every receiver here is registered through this local manager, so only broadcasts sent inside
	 * the app process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * syncCache cancels the previous task before it starts a new one, so only the newest pass can
	 * repaint the rows.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * The track info dialog's inflated view, set in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose details are being fetched. A non-null value means the wait dialog is in use,
	 * and it is parcelled into the saved state so the fetch can be known after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so that cancelling the spinner or destroying the screen can
	 * stop it.
	 */
	TrackInfoPreparer trackInfoTask;
	/**
	 * The URI of a stream whose details could not be read; hasNewHtml refuses to fetch that URI
	 * again. Being volatile, writes from any thread are visible to the main thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays describe a list that the playlist manager must expand. Loading,
	 * saving and the refresh action then go through Audio595579_PlaylistManager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshAdapter call starts track 0, and then this
	 * flag is cleared.
	 */
	private boolean playlistRefreshPending;
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager listLayoutManager;

	/**
	 * The refresh menu item. It is null before the menu exists or when the refresh action was
	 * removed; showRefreshProgress then defers through startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can show the
	 * progress once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and survives
	 * recreation through the saved state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheCallback;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is reused, so quick mode changes replace the shown message instead of queueing a
	 * new toast each time.
	 */
	private Toast toast = null;
	/**
	 * These colours are defaults until applyToolbarTheme replaces them: textColor marks active
	 * controls and iconColor marks inactive mode indicators.
	 */
	private int textColor = 0xdfffffff; // 87% white
	private int iconColor = 0xdfffffff; // 87% white
	/**
	 * bindingInProgress stops onStart from binding a second time before onServiceConnected runs.
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean enableRingtoneAction = true;
	private boolean enableNotificationAction = true;
	private boolean enableAlarmAction = true;
	private boolean enableShareAction = true;
	private boolean showShareMenuItem = true;
	/**
	 * The blinker flips this on each tick to alternate the visibility of the current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posting through it moves dialog work from task callbacks onto
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, where -1 means none. It is
	 * used once, by either the service connection or refreshAdapter, and then set back to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, the screen resolves the service, redraws the controls, reconciles the two
	 * playlists, starts any requested track and redraws the mode icons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
				{
					// The binder is a ServiceBinder, and its serviceRef yields the running
					// AudioService instance.
					audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
					serviceBound = true;

					refreshPlaybackUi();

					// A paused service on this playlist makes the current-time label blink, the
					// same as a Paused broadcast would.
					if (  audioService != null  &&  isPlayingThisPlaylist()  &&
							audioService.getState() == AudioService.PlayerState.Paused  )
						startBlinking();

					if ( playlist != null  &&  audioService != null )
						{
							// An already playing service playlist is kept when it matches ours.
							Playlist servicePlaylist = audioService.getPlaylist();
							// A non-empty service list that is the same playlist is adopted, so
							// the screen and the service share one instance and its current index.
							// A non-empty unrelated list is left as it is. An empty or missing
							// service list receives this screen's list.
							if ( servicePlaylist != null  &&  servicePlaylist.size() != 0 )
								{
									if ( playlist.isSame(servicePlaylist) )
										{
											playlist = servicePlaylist;
											audioService.resumePosition = 0;
											audioService.setPlayWhenReady(false);

											PlaylistAdapter adapter;
											adapter = (PlaylistAdapter) playlistView.getAdapter();

											if (adapter != null)
												adapter.setPlaylist(servicePlaylist);
										}
								}
							else
								{
									audioService.setPlaylist(playlist);
									audioService.resumePosition = 0;
									audioService.setPlayWhenReady(false);
								}

							// A requested auto-play track wins over a pending refresh. Both
							// branches clear playlistRefreshPending so track 0 is not started
							// afterwards.
							if (autoPlayTrack >= 0)
								{
									playTrack(autoPlayTrack);
									autoPlayTrack = -1;
									playlistRefreshPending = false;
								}
							else if (playlistRefreshPending)
								{
									playTrack(0);
									playlistRefreshPending = false;
								}
						}

					updateModeIcons();
				}

			@Override
			public final void onServiceDisconnected(ComponentName name)
				{
					// Only the bound flag is cleared here; the audioService reference keeps its
					// value.
					serviceBound = false;
				}
		};

	/**
	 * The cache connection points the service at its files and then brings the rows in line with
	 * the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
				{
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
					cacheServiceBound = true;

					// The service is given its working file and this screen's own cache index
					// before syncCache compares that index with the playlist; a later LOADED
					// broadcast runs syncCache again.
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.loadFile("Audio595579_cache.dat");
					Audio595579.this.syncCache();
				}

			@Override
			public final void onServiceDisconnected(ComponentName name)
				{
					cacheServiceBound = false;
					cacheCallback = null;
				}
		};

	/**
	 * Each tick toggles the current-time label, so a paused position flashes. stopBlinking stops
	 * the ticks and leaves the label visible.
	 */
	private Blinker blinker = new Blinker( new Runnable()
		{
			@Override
			public final void run()
				{
					if ( currentTimeView != null )
						{
							if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
							else currentTimeView.setVisibility(View.INVISIBLE);

							blinkVisible = !blinkVisible;
						}
				}
		});

	/**
	 * Polls the position about once a second. It posts itself again only while the service is
	 * playing, so it stops on its own after a pause or a stop.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public final void run()
				{
					if ( audioService != null )
						{
							if (seekBar != null)
								{
									int position;
									position = audioService.getCurrentPosition();

									// A position of -1 means the service has none; the bar is
									// still given -1 and the label shows 0:00.
									if (position != -1)
										{
											seekBar.setProgress(position);
											setCurrentTime( TimeFormatter.format(position) );
										}
									else
										{
											seekBar.setProgress(position);
											setCurrentTime("0:00");
										}

									if ( audioService.isPlaying() )
										seekBar.postDelayed(progressUpdater, 1000L);
								}
						}
				}
		};

	/**
	 * Maps the playlist manager's five result actions onto playlist replacement, expansion
	 * fallback and progress handling.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();

					if ( "com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
						{
							// Because && binds before ||, this stays true only when the service
							// exists and either holds no list or holds the same list as the one
							// about to be replaced. No service, or a different list, gives false.
							boolean isServicePlaylist = true;

							if (  audioService == null  ||
									audioService.getPlaylist() != null  &&
									!audioService.getPlaylist().isSame(playlist)  )
								isServicePlaylist = false;

							// The modes are read from preferences before the swap, so the loaded
							// list takes the user's current choices rather than those stored with
							// it.
							Playlist.RepeatMode repeatMode = getRepeatMode();
							Playlist.ShuffleMode shuffleMode = getShuffleMode();
							Playlist loadedPlaylist = Audio595579_PlaylistManager.getLoadedPlaylist();

							if (loadedPlaylist != null)
								{
									playlist = loadedPlaylist;
									playlist.repeatMode = repeatMode;
									playlist.shuffleMode = shuffleMode;

									// This runs after the field already holds the loaded list, so
									// inside syncServicePlaylist the field and its argument are
									// the same object. savePlaylist then writes the list back to
									// the JSON file.
									syncServicePlaylist(playlist);
									refreshAdapter();
									updateModeIcons();
									savePlaylist();

									// A service that was playing the old list switches to the
									// loaded one with its resume position cleared.
									if (isServicePlaylist)
										{
											audioService.setPlaylist(playlist);
											audioService.resumePosition = 0;
										}

									refreshPlaybackUi();

									if (  audioService != null  &&  isPlayingThisPlaylist()  &&
											audioService.getState() == AudioService.PlayerState.Paused  )
										startBlinking();
								}
						}
					else if ( "com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
						{
							// With no usable saved copy, the list is rebuilt from the resource
							// arrays.
							expandPlaylist();
						}
					else if ( "com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
						{
							// Works like PLAYLIST_LOADED but does not save here, because
							// expandPlaylist asked the manager to save after expanding. The
							// refresh progress is hidden even when no list came back.
							boolean isServicePlaylist = true;

							if (  audioService == null  ||
									audioService.getPlaylist() != null  &&
									!audioService.getPlaylist().isSame(playlist)  )
								isServicePlaylist = false;

							Playlist.RepeatMode repeatMode = getRepeatMode();
							Playlist.ShuffleMode shuffleMode = getShuffleMode();
							Playlist loadedPlaylist = Audio595579_PlaylistManager.getLoadedPlaylist();

							if (loadedPlaylist != null)
								{
									playlist = loadedPlaylist;
									playlist.repeatMode = repeatMode;
									playlist.shuffleMode = shuffleMode;

									syncServicePlaylist(playlist);
									refreshAdapter();
									updateModeIcons();

									if (isServicePlaylist)
										{
											audioService.setPlaylist(playlist);
											audioService.resumePosition = 0;
										}
								}

							hideRefreshProgress();
						}
					else if ( "com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
						{
						}
					else if ( "com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.ERROR".equals(action) )
						{
							String errStatus;
							errStatus = intent.getStringExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.STATUS");

							if (errStatus != null)
								{
									// PlaylistStatus.valueOf throws IllegalArgumentException if
									// the STATUS extra is not one of the constant names.
									PlaylistStatus status = PlaylistStatus.valueOf(errStatus);

									switch(status)
										{
											case ERROR_EXPANDING:
												hideRefreshProgress();
											break;

											// The playlist manager already reports these.
											case ERROR_LOADING:
											case ERROR_SAVING:
											break;

											default:
											break;
										}
								}
						}
				}
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.evdatro.kpopringtoneoffline.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays a different playlist, so this screen never
	 * shows another list's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( !isPlayingThisPlaylist() )
			{
				return;
			}
			else if ( "com.evdatro.kpopringtoneoffline.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateName;
				stateName = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.STATE");
				intent.getIntExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlayerState name, because Enum.valueOf throws on
				// null or on an unknown name.
				switch ( AudioService.PlayerState.valueOf(stateName) )
				{
					// While a track prepares, the service's title is shown, the pause button
					// replaces play, blinking stops and the progress returns to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle( audioService.getNowPlayingText() );

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
					break;

					// The Stopped case clears the title unless it already shows the no_track
					// placeholder, so the placeholder stays on screen.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (  (statusText != null)  &&
								!statusText.equals( getString(R.string.no_track) )  )
							setTrackTitle("");
					break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					break;

					// In the Paused case, play is shown again and the current time blinks until
					// playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
					break;

					default:
					break;
				}

				// Makes the list redraw its playback state icons.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ( "com.evdatro.kpopringtoneoffline.broadcast.POSITION_CHANGED".equals(action) )
			{
				// Each position broadcast moves the bar and the label together; a missing extra
				// counts as 0.
				if (seekBar != null)
				{
					int progress;
					progress = intent.getIntExtra("com.evdatro.kpopringtoneoffline.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progress);
					setCurrentTime( TimeFormatter.format(progress) );
				}
			}
			else if ( "com.evdatro.kpopringtoneoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String txt;
				txt = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.NOW_PLAYING_TEXT");

				// Empty or missing text shows the no_track placeholder.
				if ( (txt == null) ||
						(txt.length() == 0)  )
					txt = getString(R.string.no_track);
				else
				{
					// Text that arrives while the service is stopped is blanked unless the
					// placeholder is showing, matching the Stopped case above.
					if (  audioService != null  &&
							audioService.getState() == AudioService.PlayerState.Stopped  &&
							statusText != null  &&
							!statusText.equals( getString(R.string.no_track) )  )
						txt = "";
				}

				setTrackTitle(txt);
			}
			else if ( "com.evdatro.kpopringtoneoffline.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "com.evdatro.kpopringtoneoffline.broadcast.ERROR".equals(action) )
			{
				String error;
				error = intent.getStringExtra("com.evdatro.kpopringtoneoffline.extra.ERROR_MESSAGE");

				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Once the cache service and the playlist are both there, the rows are brought in line with
	 * the audio cache.
	 */
	private void syncCache()
	{
		if (audioCacheService != null && playlist != null)
		{
			// cancel(true) asks the old task to stop; its loop checks isCancelled before each
			// item, and onPostExecute skips the repaint once cancelled.
			if (cacheUpdateTask != null)
			{
				cacheUpdateTask.cancel(true);
			}
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = this;
			cacheUpdateTask.execute();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every change, such as a download that ends, redraws the rows; an index that has
			// loaded is also brought in line with the playlist.
			if ("com.evdatro.kpopringtoneoffline.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				Audio595579.this.syncCache();
			}
			if (Audio595579.this.playlistView.getAdapter() != null)
			{
				Audio595579.this.playlistView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs in the background and brings each playlist row's cache entry in line with the files on
	 * disk and with playback. doInBackground returns a Boolean telling whether anything changed,
	 * and onPostExecute repaints the list only then.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio595579 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;

			if ( (currentPlaylist != null)  &&
					(activity.audioCacheService != null)  )
			{
				// Both switches are read once per pass. If caching is disabled, every pinned entry
				// is unpinned and every downloaded entry is reset to NONE.
				boolean cacheEnabled = ConnectionState.isCacheEnabled();
				boolean autoDownload = ConnectionState.isQueueEnabled();

				if (activity.audioService != null)
				{
					// The service's current item only counts when it plays this list; otherwise
					// the placeholder from AudioItem.empty() stands in for it.
					boolean isServicePlaylist = activity.playlist.isSame( activity.audioService.getPlaylist() );
					AudioItem current = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for ( int i = 0; i < size  &&  !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrent = item.matches(current);

						// A pinned entry stays pinned only while caching is enabled and its file
						// still exists. An unpinned entry in the DOWNLOADED state is pinned when
						// both hold and reset to NONE otherwise. Each of these changes sets
						// modified.
						if ( activity.audioCacheService.isTracked(uri) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							if (cacheItem.pinned)
							{
								if ( !(cacheEnabled  &&  activity.isCachedFileAvailable(cacheItem.fileName)) )
								{
									activity.audioCacheService.setPinned(uri, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// For example, a downloaded entry whose file was deleted becomes
								// NONE, so its row no longer offers the cached copy.
								if ( cacheEnabled  &&  activity.isCachedFileAvailable(cacheItem.fileName) )
									activity.audioCacheService.setPinned(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

								modified = true;
							}

							// Queued entries start downloading when auto-download is on, but only
							// for cacheable items that are not live streams.
							CacheItem.CacheState cacheState = cacheItem.state;

							if (  autoDownload  &&
									(cacheState == CacheItem.CacheState.QUEUED)  )
							{
								if ( item.isCacheable()  &&
										!item.type.isLiveStream()  )
									activity.audioCacheService.downloadDefault(item.uri);
							}
							else if (  ((cacheState == CacheItem.CacheState.PLAYING)  ||
									(cacheState == CacheItem.CacheState.STREAMING))  &&
									(!isServicePlaylist  ||  !isCurrent)  )
							{
								// A PLAYING or STREAMING status on any row other than the
								// service's current item is stale, so it is set to STOPPED.
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// The current item gets STREAMING, PLAYING or PAUSED to match the service.
						// A stopped service leaves that item's status unchanged.
						if (isServicePlaylist  &&  isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

								modified = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the pinned and downloaded reconciliation runs. No
					// row gets a playback status.
					int size = activity.playlist.size();

					for ( int i = 0; i < size  &&  !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;

						if ( activity.audioCacheService.isTracked(uri) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							// A pinned entry whose file is still usable is skipped without
							// counting as a change.
							if (cacheItem.pinned)
							{
								if ( cacheEnabled  &&  activity.isCachedFileAvailable(cacheItem.fileName) )
									continue;

								activity.audioCacheService.setPinned(uri, false);
							}
							else
							{
								// Unpinned entries in any state other than DOWNLOADED are left
								// alone.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if ( cacheEnabled  &&  activity.isCachedFileAvailable(cacheItem.fileName) )
									activity.audioCacheService.setPinned(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}

							modified = true;
						}
					}
				}
			}

			// The boolean is boxed into the Object result that onPostExecute casts back to
			// Boolean.
			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The repaint is skipped after cancellation, when nothing changed, or once the list
			// view is gone.
			Boolean modified = (Boolean) result;

			if ( !isCancelled() &&
					(modified)  &&
					(activity.playlistView != null) )
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Dispatches the control buttons by view id. The transport buttons reach the service through
	 * start intents, and the mode indicators cycle the stored modes.
	 */
	@Override
	public void onClick(View v)
		{
			if (v != null)
				{
					int id = v.getId();

					if (id == R.id.play)
						{
							// Play hands this screen's list to the service and starts it with the
							// list's current index, or 0 without a list. So a track chosen with
							// prev or next while idle is the one that plays.
							if (audioService != null)
								{
									audioService.setPlaylist(playlist);
									audioService.resumePosition = 0;

									Intent playIntent;
									playIntent = new Intent(audioService.getPlayAction(), null,
											this,
											audioService.getClass() );

									// The index comes from the local list, which prev and next
									// move while the service is busy with another list.
									playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX",
											playlist != null ? playlist.getCurrentIndex() : 0);
									playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);

									startService(playIntent);

									getEventName();
									getActivityTitleForAnalytics();
								}
						}
					else if (id == R.id.pause)
						{
							if (audioService != null)
								startService( new Intent(audioService.getPauseAction(), null, this, audioService.getClass()) );
						}
					else if (id == R.id.stop)
						{
							if (audioService != null)
								startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass()) );
						}
					else if (id == R.id.prev)
						{
							// When the service plays this list, the request goes to the service.
							// Otherwise only the local index moves and the rows are repainted.
							if ( isPlayingThisPlaylist() )
								{
									startService( new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()) );
								}
							else if (playlist != null)
								{
									playlist.previous();

									RecyclerView.Adapter adapter = playlistView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							else
								{
									Toast.makeText(this, R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
								}
						}
					else if (id == R.id.next)
						{
							if ( isPlayingThisPlaylist() )
								{
									startService( new Intent(audioService.getNextAction(), null, this, audioService.getClass()) );
								}
							else if (playlist != null)
								{
									playlist.advance(Playlist.AdvanceReason.MANUAL);

									RecyclerView.Adapter adapter = playlistView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							else
								{
									Toast.makeText(this, R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
								}
						}
					else if (id == R.id.indicator_shuffle)
						{
							// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and
							// shows a toast naming the new state.
							if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
								setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
							else
								setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						}
					else if (id == R.id.indicator_repeat)
						{
							Playlist.RepeatMode repeatMode;
							repeatMode = getRepeatMode();

							// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
							// OFF, with a toast for each step.
							switch (repeatMode)
								{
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
	 * Sets up the screen in order: the controls stub, the button listeners, the list view, the
	 * saved state, the auto-play request, and then the choice of where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio595579_activity_title);

		ViewStub mediaControlsStub;
		// The stub is replaced with the music_controls layout. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// Replace it with the layout that contains the buttons.
		if (mediaControlsStub != null)
		{
			mediaControlsStub.setLayoutResource(R.layout.music_controls);
			mediaControlsStub.setInflatedId(View.NO_ID);

			if ( mediaControlsStub.inflate() == null )
				mediaControlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null)
			button.setOnClickListener(this);

		boolean persistedTrackInfo;
		persistedTrackInfo = false;

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size is declared independent of adapter content changes, which spares
		// relayouts when rows are repainted.
		playlistView.setHasFixedSize(true);

		listLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(listLayoutManager);

		if (appNameId == -1)
			appNameId = AppBranding.getBrandId(this);

		// These keys must match the ones written in onSaveInstanceState, or the restored values
		// fall back to null, false or 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			persistedTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			// The progress flag is restored so a refresh running across recreation shows its
			// progress again once the menu exists.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent;
		intent = getIntent();

		if (intent != null)
		{
			// An index of -1 means no track is to start automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playlistRefreshPending = false;

		// When the manager is idle, the screen picks a source. An expandable list is loaded from
		// its saved copy. Any other list is built directly from the track arrays.
		if ( !Audio595579_PlaylistManager.isLoadingOrExpanding(this) )
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio595579_track_types,
						R.array.Audio595579_track_files);

				// This is false when the screen was recreated while showing or fetching track
				// info. The load then passes 0 instead of the one-day limit.
				boolean firstTime = !showingTrackInfo && !persistedTrackInfo;

				if (playlistExpandable)
					{
						needRefreshAction = true;
						// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
						// broadcast, and the latter falls back to expansion.
						loadPlaylist(firstTime ? PLAYLIST_EXPIRATION_MILLISECS : 0L);
					}
				else
					{
						Playlist.Builder builder;
						builder = new Playlist.Builder(this);

						// The same id string is used in expandPlaylist, so lists built either way
						// carry one identity.
						builder.id = "Audio595579/playlist_1035534_893159_595579";
						builder = builder.addTracks(this, R.array.Audio595579_track_files,
								R.array.Audio595579_track_titles, R.array.Audio595579_track_descriptions,
								R.array.Audio595579_track_types);

						// The stored shuffle and repeat modes are copied into the builder, so the
						// new list starts in the user's last choice.
						builder.loadMode = Playlist.LoadMode.AUTOMATIC;

						// Set the repeat and shuffle modes to whatever the user last chose.
						builder.shuffleMode = getShuffleMode();
						builder.repeatMode = getRepeatMode();
						builder.className = getClass().getName();

						playlist = builder.build();

						refreshAdapter();
					}
			}
		else // if the playlist is already loading or expanding...
		{
			// While the manager is busy, its broadcast will deliver the list. Only a fresh start
			// recomputes whether the list is expandable and whether the refresh action is needed.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction =
						Playlist.isExpandable(this, R.array.Audio595579_track_types,
								R.array.Audio595579_track_files);

			// Progress is shown only while the manager is expanding, not while it is merely
			// loading.
			if ( Audio595579_PlaylistManager.isExpanding(this) )
				showRefreshProgress();
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );

		Display display = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE) )
				.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the options menu. Share is forced into the toolbar, and refresh is kept only when
	 * needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
			MenuInflater menuInflater = getMenuInflater();

			menuInflater.inflate(R.menu.audio_list_options_menu, menu);

			// When sharing is enabled, the share item is pinned to the toolbar with its icon;
			// otherwise it is removed from the menu.
			if (showShareMenuItem)
				{
					MenuItem menuItem;
					menuItem = menu.findItem(R.id.share);

					if (menuItem != null)
						{
							menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

							if (menuItem != null)
								{
									menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
									menuItem.setIcon(R.drawable.ic_share_black_24dp);
								}
						}
				}
			else
				{
					menu.removeItem(R.id.share);
				}

			// A progress request made before the menu existed is carried out now that refreshItem
			// is known.
			if (needRefreshAction)
				{
					refreshItem = menu.findItem(R.id.refresh);

					if (startProgressWhenReady)
						showRefreshProgress();
				}
			else
				{
					refreshItem = null;
					menu.removeItem(R.id.refresh);
				}

			return super.onCreateOptionsMenu(menuInflater, menu, false);
		}

	@Override
	public void onDelayedAdLoad()
		{
			super.onDelayedAdLoad();
			AdManager.showContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );
		}

	/**
	 * Stops any track info fetch and drops the pending item and the service reference before the
	 * activity is torn down.
	 */
	@Override
	protected void onDestroy()
		{
			if (trackInfoTask != null)
				{
					trackInfoTask.cancel(true);
					trackInfoTask = null;
				}

			pendingTrackInfoItem = null;

			audioService = null;

			super.onDestroy();
		}

	/**
	 * Handles the options menu. Unconsumed items fall through to the superclass, which then
	 * decides the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed;

		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
			break;

			// Refresh saves the scroll position and track state first, then rebuilds the list from
			// resources through the manager.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
			break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						consumed = true;
					}
				else
					consumed = false;
			break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						consumed = true;
					}
				else
					consumed = false;
			break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						consumed = true;
					}
				else
					consumed = false;
			break;

			// The shared text is the listening_to string with the now-playing title, unless that
			// title is empty or the placeholder, plus a space and the URI when the current item is
			// remote. Without a prepared service it comes from describeItem, and if still empty it
			// names the app.
			case R.id.share:
			{
				String listItem = "";

				if (  (audioService != null)  &&
						(audioService.isPrepared())  )
				{
					String title;
					title = audioService.getNowPlayingText();

					if (  (title != null)  &&
							(title.length() > 0)  &&
							!title.equals( getString(R.string.no_track) )  )
					{
						listItem = getString(R.string.listening_to, title);
					}

					AudioItem current;
					current = audioService.getCurrentItem();

					// A local current item adds nothing, so a prepared track with a placeholder
					// title can leave the text empty.
					if (  (current != null)  &&
							current.isRemote()  )
					{
						if (listItem.length() > 0)
							listItem += " ";

						listItem += current.uri;
					}
				}
				else if (  (playlist != null)  &&
						(playlist.getCurrentIndex() != -1)  )
				{
					listItem = describeItem( playlist.getCurrentItem() );
				}

				// With nothing to describe, the text falls back to the brand name looked up with
				// appNameId.
				if ( listItem.length() == 0 )
					listItem = getString(R.string.listening_to,
							AppBranding.getBrandName(this, appNameId) );

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listItem);
				startActivity(intent);
				consumed = true;
			}
			break;

			// The shuffle items are left unconsumed, so super.onOptionsItemSelected still receives
			// them after the mode has changed.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
			break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
			break;

			case R.id.stop:
				if (audioService != null)
					startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass()) );
				consumed = true;
			break;

			default:
				consumed = false;
		}

		// An unconsumed item returns whatever the superclass returns.
		if ( !consumed )
		{
			if ( super.onOptionsItemSelected(item) )
				return true;
			else
				return false;
		}

		return true;
	}

	/**
	 * Saves the first fully visible row and the track state, so refreshAdapter can scroll back
	 * when the screen returns.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Each time the menu opens, the submenu entries that match the stored modes are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;

		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				int resId;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					resId = R.id.shuffle_mode_off;
				else
					resId = R.id.shuffle_mode_on;

				menuItem = subMenu.findItem(resId);

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				resId = R.id.repeat_mode_off;

				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				switch (repeatMode)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
					break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
					break;

					default:
					break;
				}

				menuItem = subMenu.findItem(resId);

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On returning to an expandable list, the ad is refreshed and the manager's last status
	 * decides the next step.
	 */
	@Override
	protected void onRestart()
		{
			super.onRestart();

			if (playlistExpandable)
				{
					AdManager.refresh();

					PlaylistStatus status;
					status = Audio595579_PlaylistManager.readStatus(this);

					// EXPANDED expands from resources again, and SAVED loads the saved copy if it
					// is no older than a day. Any other status does nothing.
					if (status == PlaylistStatus.EXPANDED)
						expandPlaylist();
					else if (status == PlaylistStatus.SAVED)
						loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
				}
		}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state and the flags that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live dialog only while it shows; otherwise no offset
		// is written, and onCreate restores 0.
		if ( showingTrackInfo && (trackInfoView != null) )
		{
			View v = trackInfoView.findViewById(R.id.scrollview);

			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers. The null and flag checks keep a repeated
	 * onStart from binding or registering twice, and onStop clears each of them.
	 */
	@Override
	protected void onStart()
		{
			super.onStart();
			// The audio cache is bound with the screen; its broadcasts redraw the rows.
			if (!cacheServiceBound)
			{
				// The flag takes bindService's result. If binding fails, the next onStart tries
				// again, and onStop does not unbind.
				cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			}
			// The cache receiver's filter comes from AudioCacheService. Every matching broadcast
			// repaints the rows.
			if (cacheReceiver == null)
			{
				cacheReceiver = new AudioCacheServiceReceiver();
				localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.newBroadcastFilter());
			}

			// The player type is read from preferences each time the screen starts.
			playerType = PodcastPreferences.getPlayerType(this);

			// The bind intent carries the START action and player type 0, and onServiceConnected
			// completes the setup.
			if ( !serviceBound  &&  !bindingInProgress )
				{
					bindingInProgress = true;

					Intent intent;
					intent = new Intent("com.evdatro.kpopringtoneoffline.audio.action.START", null, this,
							AudioService.class);
					intent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);

					// The bind uses BIND_AUTO_CREATE, so the service is created if it is not
					// already running.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}

			// The receiver's actions match the ones AudioServiceReceiver checks.
			if (audioServiceReceiver == null)
				{
					IntentFilter filter;
					filter = new IntentFilter("com.evdatro.kpopringtoneoffline.broadcast.STATE_CHANGED");
					filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
					filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.POSITION_CHANGED");
					filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.TRACK_CHANGED");
					filter.addAction("com.evdatro.kpopringtoneoffline.broadcast.ERROR");
					filter.addCategory(Intent.CATEGORY_DEFAULT);

					audioServiceReceiver = new AudioServiceReceiver();

					if (audioServiceReceiver != null)
						localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
				}

			if (ringtoneReceiver == null)
				{
					IntentFilter filter;
					filter = new IntentFilter("com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_SET");
					filter.addAction("com.evdatro.kpopringtoneoffline.SetRingtoneService.ERROR");
					filter.addCategory(Intent.CATEGORY_DEFAULT);

					ringtoneReceiver = new SetRingtoneReceiver();

					if (ringtoneReceiver != null)
						localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
				}

			if (playlistReceiver == null)
				{
					IntentFilter filter;
					filter = new IntentFilter("com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.PLAYLIST_LOADED");
					filter.addAction("com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					filter.addAction("com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.PLAYLIST_SAVED");
					filter.addAction("com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					filter.addAction("com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.broadcast.ERROR");
					filter.addCategory(Intent.CATEGORY_DEFAULT);

					playlistReceiver = new PlaylistManagerReceiver();

					if (playlistReceiver != null)
						localBroadcastManager.registerReceiver(playlistReceiver, filter);
				}

			// Before the service connects, this shows the idle state with the no_track title.
			refreshPlaybackUi();
		}

	/**
	 * Mirrors onStart: it unbinds, unregisters, saves and cancels, and drops cached views so they
	 * are found again on the next start.
	 */
	@Override
	protected void onStop()
		{
			super.onStop();
			if (cacheServiceBound)
			{
				unbindService(cacheConnection);
				cacheServiceBound = false;
				audioCacheService = null;
			}
			if (cacheReceiver != null)
			{
				localBroadcastManager.unregisterReceiver(cacheReceiver);
				cacheReceiver = null;
			}

			// An expandable list is saved on every stop, unless the manager is already saving or
			// expanding it.
			if (  playlistExpandable  &&
					!Audio595579_PlaylistManager.isSavingOrExpanding(this)  )
				savePlaylist();

			if ( cacheUpdateTask != null )
				{
					cacheUpdateTask.cancel(true);
					cacheUpdateTask = null;
				}

			// The audio connection is unbound even while binding is still in progress, and both
			// flags are reset so onStart binds again.
			if ( serviceBound  ||  bindingInProgress )
				{
					unbindService(audioConnection);
					serviceBound = false;
					bindingInProgress = false;
				}

			if (audioServiceReceiver != null)
				{
					localBroadcastManager.unregisterReceiver(audioServiceReceiver);
					audioServiceReceiver = null;
				}

			if (ringtoneReceiver != null)
				{
					localBroadcastManager.unregisterReceiver(ringtoneReceiver);
					ringtoneReceiver = null;
				}

			if (playlistReceiver != null)
				{
					localBroadcastManager.unregisterReceiver(playlistReceiver);
					playlistReceiver = null;
				}

			// Clearing these makes setTrackTitle and refreshPlaybackUi look the views up again
			// after a restart.
			trackTitleView = null;
			seekBar = null;

			// The progress is hidden and any deferred request is dropped, since the refresh
			// broadcast may arrive while the screen is stopped.
			hideRefreshProgress();
		}

	@Override
	public String[] getParentClassNamesArray()
		{
			return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
		{
			return parentHelper.isReachable(this, "material");
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
			return "Audio";
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
			return getString(R.string.Audio595579_activity_title);
		}

	@Override
	protected void setContentView()
		{
			setContentView(R.layout.audio_main);
		}

	@Override
	protected boolean isToolbarEnabled()
		{
			return true;
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
			return false;
		}

	/**
	 * A toolbarColor of -1 means no swatch colour, and the controls' background stays as it is.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
		{
			if (toolbarColor != -1)
				{
					this.toolbarColor = toolbarColor;

					LinearLayout layout;
					layout = (LinearLayout) findViewById(R.id.music_controls);
					if (layout != null)
						layout.setBackgroundColor(this.toolbarColor);
				}

			// A textColor of -1 passed on here makes applyToolbarTheme resolve the colour from the
			// theme.
			applyToolbarTheme(textColor);
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	/**
	 * Builds share text as the title with any artist, album and year in parentheses. Remote items
	 * get their URI added, and an item without a title falls back to its URI. The result always
	 * goes through the listening_to string.
	 */
	private String describeItem(AudioItem item)
		{
			String desc = "";

			if (item != null)
				{
					String title = item.title;

					if ( (title != null)  &&
							(title.length() > 0)  )
						{
							String artist = item.artist;
							String album = item.album;
							String year = item.year;

							boolean hasArtist = (artist != null)  &&  (artist.length() > 0);
							boolean hasAlbum = (album != null)  &&  (album.length() > 0);
							boolean hasYear = (year != null)  &&  (year.length() > 0);

							// For example, an item titled A with album B and year 2000 but no
							// artist gives "A (B, 2000)". An item with no details gives just "A".
							if (  hasArtist  ||  hasAlbum  ||  hasYear  )
								{
									String details = title + " (";

									if (hasArtist)
										{
											details += artist;

											if (hasAlbum)
												details += ", " + album;

											if (hasYear)
												details += ", " + year;
										}
									else if (!hasAlbum)
										{
											if (hasYear)
												details += year;
										}
									else
										{
											details += album;

											if (hasYear)
												details += ", " + year;
										}

									title = details + ")";
								}

							// Remote items end with a space and their URI, so the recipient gets a
							// link as well as the title.
							if ( item.isRemote() )
								desc = (title.length() > 0 ? title + " " : title) + item.uri;
							else
								desc = title;
						}
					else
						{
							// Without a title the URI stands alone, and a null item leaves the
							// description empty.
							String uri = item.uri;

							if ( (uri != null)  &&
									(uri.length() > 0)  )
								desc = item.uri;
						}
				}

			return getString(R.string.listening_to, desc);
		}

	/**
	 * Sets a track as a sound only with storage permission. Without it, the type and track are
	 * kept while permission is requested, and onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(int type, int extra)
		{
			pendingType = type;
			pendingTrack = extra;

			if ( ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
				{
					// When Android says a rationale is due, a confirm dialog explains the request
					// first. OK requests the permission with the pending type as request code,
					// while cancel or dismiss clears the pending values.
					if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)  )
						{
							DialogInterface.OnClickListener inputs;

							inputs = new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									switch(which)
									{
										case DialogInterface.BUTTON_POSITIVE:
											// pendingType is passed as the request code, which is
											// 1, 2 or 3.
											ActivityCompat.requestPermissions(Audio595579.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingType);
										break;

										default:
											pendingType = -1;
											pendingTrack = -1;
										break;
									}
								}
							};

							showConfirmDialog(
									getString(R.string.file_save_permission_request),
									inputs,
									new DialogInterface.OnCancelListener()
									{
										@Override
										public final void onCancel(DialogInterface dialog)
										{
											pendingType = -1;
											pendingTrack = -1;
										}
									} );
							return;
						}

					// The request code is the ringtone type, so the result callback knows which
					// sound to set.
					ActivityCompat.requestPermissions(this,
							new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
							type);
					return;
				}

			// Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value does
			// nothing.
			switch(type)
				{
					case 1:
						setRingtone(extra, RingtoneManager.TYPE_RINGTONE);
					break;

					case 2:
						setRingtone(extra, RingtoneManager.TYPE_NOTIFICATION);
					break;

					case 3:
						setRingtone(extra, RingtoneManager.TYPE_ALARM);
					break;

					default:
					break;
				}

			// The pending values are cleared once the set request has been sent.
			pendingType = -1;
			pendingTrack = -1;
		}

	/**
	 * Both buttons share one listener, which switches on which button was pressed; a cancel goes
	 * to cancelListener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener inputs,
			DialogInterface.OnCancelListener cancelListener)
		{
			new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, inputs).setNegativeButton(android.R.string.cancel, inputs).setOnCancelListener(cancelListener).create().show();
		}

	// WRITE_SETTINGS can only be granted from the system settings screen.
	private void requestWriteSettingsPermission(int type, int extra)
	{
		// The type and track are remembered. OK opens the system screen for this package's
		// write-settings permission, and onActivityResult picks up when the user returns.
		pendingType = type;
		pendingTrack = extra;

		DialogInterface.OnClickListener inputs;

		inputs = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent;
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI limits the settings screen to this app's own entry.
						intent.setData( Uri.parse("package:com.evdatro.kpopringtoneoffline") );
						startActivityForResult(intent, REQUEST_FOR_WRITE_SETTINGS);
					}
					break;

					default:
						pendingType = -1;
						pendingTrack = -1;
					break;
				}
			}
		};

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			inputs,
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			} );
	}

	/**
	 * resultCode is ignored; the permission is checked again directly. If granted, the storage
	 * permission step follows through setRingtoneWithPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_FOR_WRITE_SETTINGS:
				// Both pending values must be set, because a recreated activity starts with -1 in
				// each.
				if ( canWriteSettings() )
				{
					if ( (pendingType != -1)  &&
						(pendingTrack != -1) )
					{
						setRingtoneWithPermission(pendingType, pendingTrack);
					}
				}
				else // if the user said No...
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			break;

			default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types. A denial leaves the sound unchanged, and the
	 * pending values are cleared whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			switch(requestCode)
				{
					case REQUEST_FOR_WRITE_EXTERNAL_STORAGE:
						if ( (grantResults.length > 0)  &&
								(grantResults[0] == PackageManager.PERMISSION_GRANTED)  )
							setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
					break;

					case 2:
						if ( (grantResults.length > 0)  &&
								(grantResults[0] == PackageManager.PERMISSION_GRANTED)  )
							setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;

					case 3:
						if ( (grantResults.length > 0)  &&
								(grantResults[0] == PackageManager.PERMISSION_GRANTED)  )
							setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
					break;

					default:
						super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				}

			// The pending values are cleared even for request codes passed on to the superclass.
			pendingType = -1;
			pendingTrack = -1;
		}

	/**
	 * Below API 23 the write-settings permission is granted at install, so the method returns true
	 * there.
	 */
	private boolean canWriteSettings()
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				return Settings.System.canWrite(this);

			return true;
		}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and, for a ringtone, that the device has a phone radio. It then hands the
	 * work to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
		{
			if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
				{
					Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

			if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}

			AudioItem item;

			if ( playlist.isValidIndex(trackIndex) )
				item = playlist.getItem(trackIndex);
			else
				item = null;

			if (item == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}

			if ( item.type.isLiveStream() )
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

			// Notification and alarm sounds are allowed on devices without a phone radio; only the
			// ringtone needs one.
			if ( !isPhoneDevice()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE )
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

			// The service receives the item, the playlist folder and the RingtoneManager type. Its
			// outcome comes back as RINGTONE_SET or ERROR broadcasts.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.evdatro.kpopringtoneoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}

	/**
	 * Returns the display name for a sound type. It throws for any value other than the three
	 * RingtoneManager types passed by setRingtone.
	 */
	private String getRingtoneTypeName(int ringtoneType)
		{
			int resId;

			switch (ringtoneType)
				{
					case RingtoneManager.TYPE_ALARM:
						resId = R.string.alarm_sound;
					break;

					case RingtoneManager.TYPE_RINGTONE:
						resId = R.string.ringtone;
					break;

					case RingtoneManager.TYPE_NOTIFICATION:
						resId = R.string.notification_sound;
					break;

					default:
						throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}

			return getString(resId);
		}

	/**
	 * Stores the first fully visible row, the player state and the current index in the activity's
	 * own preferences; refreshAdapter reads listIndex back.
	 */
	private void savePlaybackState()
		{
			if (listLayoutManager != null)
				{
					int firstVisiblePosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();

					// NO_POSITION, which is -1 when no row is fully visible, is stored as 0 so the
					// saved scroll target is valid.
					if (firstVisiblePosition == RecyclerView.NO_POSITION)
						firstVisiblePosition = 0;

					SharedPreferences preferences;
					// getPreferences uses a file private to this activity, unlike
					// getModePreferences.
					preferences = getPreferences(MODE_PRIVATE);

					if (preferences == null)
						return;

					SharedPreferences.Editor editor;
					editor = preferences.edit();

					if (editor == null)
						return;

					editor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null)
						{
							editor.putString("playerState", playlist.playerState.name());
							editor.putInt("currentTrack", playlist.getCurrentIndex());
						}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
		}

	/**
	 * True only when both objects exist and the service holds the same playlist. Broadcast
	 * handling and button states depend on it.
	 */
	private boolean isPlayingThisPlaylist()
		{
			return audioService != null  &&
					playlist != null  &&
					playlist.isSame( audioService.getPlaylist() );
		}

	/**
	 * Redraws the seek bar, times, title and buttons from the service's state, and starts position
	 * polling while it plays.
	 */
	private void refreshPlaybackUi()
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);

			if (seekBar == null)
				return;

			// With no service, or a service on another list, the controls show idle: bar disabled,
			// 0:00 times, the no_track title, no blinking.
			if ( (audioService == null)  ||
					!isPlayingThisPlaylist()  )
				{
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle( getString(R.string.no_track) );
					stopBlinking();

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();

					return;
				}

			seekBar.setEnabled(true);

			// A prepared service sets the bar's maximum to its duration, so progress and seek
			// positions share its units.
			if ( audioService.isPrepared() )
				{
					seekBar.setMax( audioService.getDuration() );

					// The title is replaced only when there is no view or the current text is
					// unset or the placeholder, which keeps an error or blank title in place.
					if ( (trackTitleView == null)  ||
							(statusText == null)  ||
							statusText.equals( getString(R.string.no_track) )  )
						setTrackTitle( audioService.getNowPlayingText() );

					int position = audioService.getCurrentPosition();
					String timeText;

					if (position != -1)
						{
							seekBar.setProgress(position);
							timeText = TimeFormatter.format(position);
						}
					else
						{
							seekBar.setProgress(0);
							timeText = "0:00";
						}

					setCurrentTime(timeText);

					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTime( duration != -1 ? TimeFormatter.format(duration) : "0:00" );

					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			else
				{
					seekBar.setProgress(0);
				}

			// The listener is attached again on each refresh. Only drags by the user seek, and
			// only when the service plays this list, but the label follows the drag in every case.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if ( fromUser   &&
							(audioService != null)  )
						{
							if ( isPlayingThisPlaylist() )
								audioService.seekTo(progress);

							setCurrentTime( TimeFormatter.format(progress) );
						}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			updatePlayPauseButtons( audioService.isPlaying() );
		}

	/**
	 * Records the text even when the view is missing, so later comparisons and the saved state
	 * still see it.
	 */
	private void setTrackTitle(String title)
		{
			statusText = title;

			if (trackTitleView == null)
				trackTitleView = (TextView) findViewById(R.id.track_title);

			if (trackTitleView != null)
				trackTitleView.setText(title);
		}

	private void setCurrentTime(String time)
		{
			if (currentTimeView == null)
				currentTimeView = (TextView) findViewById(R.id.time_current);

			if (currentTimeView != null)
				currentTimeView.setText(time);
		}

	private void setTotalTime(String time)
		{
			if (totalTimeView == null)
				totalTimeView = (TextView) findViewById(R.id.time_total);

			if (totalTimeView != null)
				totalTimeView.setText(time);
		}

	private void resetProgress()
		{
			if (seekBar == null)
				seekBar = (SeekBar) findViewById(R.id.seekbar);

			if (seekBar != null)
				seekBar.setProgress(0);

			setCurrentTime("0:00");
		}

	private void startBlinking()
		{
			if (blinker != null)
				blinker.start();
		}

	void stopBlinking()
		{
			if ( blinker != null  &&  currentTimeView != null )
				{
					blinker.stop();
					currentTimeView.setVisibility(View.VISIBLE);
				}
		}

	private void updatePlayPauseButtons(boolean active)
		{
			// Only shows the pause button when the service plays this playlist.
			boolean actuallyActive;

			if ( active  &&
					isPlayingThisPlaylist() )
				actuallyActive = true;
			else
				actuallyActive = false;

			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);

			if (playButton != null)
				{
					if (actuallyActive)
						playButton.setVisibility(View.GONE);
					else
						playButton.setVisibility(View.VISIBLE);
				}

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);

			if (pauseButton != null)
				{
					if (actuallyActive)
						pauseButton.setVisibility(View.VISIBLE);
					else
						pauseButton.setVisibility(View.GONE);
				}
		}

	/**
	 * SHUFFLE is tinted with textColor and SEQUENTIAL with the dimmer iconColor, so the active
	 * mode stands out.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
		{
			ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

			if (button == null)
				return;

			int color;

			switch (shuffleMode)
				{
					case SEQUENTIAL:
						button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
						color = iconColor;
					break;

					case SHUFFLE:
						color = textColor;
					break;

					default:
						button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
						button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
						return;
				}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with textColor,
	 * and OFF with iconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
		{
			ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

			if (view == null)
				return;

			int color;

			switch (repeatMode)
				{
					case OFF:
						view.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
						color = iconColor;
					break;

					case ONE_TRACK:
						view.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
						color = textColor;
					break;

					case ALL_TRACKS:
						view.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
						view.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
						color = textColor;
					break;

					default:
						view.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
						view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
						return;
				}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	private void updateModeIcons()
		{
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

	/**
	 * Applies the mode to both this screen's list and the service's list, shuffling each when
	 * turned on. It stores the mode under PLAYLIST_MODE and shows any message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
		{
			if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;

					// Switching to SHUFFLE reorders the local list at once; switching back only
					// changes the mode field.
					if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
						playlist.shuffle();
				}

			Playlist servicePlaylist;

			if (audioService != null)
				servicePlaylist = audioService.getPlaylist();
			else
				servicePlaylist = null;

			if (servicePlaylist != null)
				{
					servicePlaylist.shuffleMode = shuffleMode;

					// Avoid shuffling the same list twice.
					if (  shuffleMode == Playlist.ShuffleMode.SHUFFLE  &&
							(playlist == null  ||  !servicePlaylist.sharesOrderWith(playlist))  )
						servicePlaylist.shuffle();
				}

			updateShuffleIcon(shuffleMode);

			// The stored name is what getShuffleMode returns later, including for lists built
			// afterwards.
			SharedPreferences preferences = getModePreferences();

			if (preferences != null)
				{
					SharedPreferences.Editor editor = preferences.edit();

					if (editor != null)
						{
							editor.putString("PLAYLIST_MODE", shuffleMode.name());
							editor.commit();
						}
				}

			if (message != null  &&  message.length() > 0)
				showToast(message);
		}

	/**
	 * Sets the mode on the service and on the local list, redraws the icon, stores the name under
	 * REPEAT_MODE, and shows any message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
			if (audioService != null)
				audioService.setRepeatMode(repeatMode);

			if (playlist != null)
				playlist.repeatMode = repeatMode;

			updateRepeatIcon(repeatMode);

			SharedPreferences preferences = getModePreferences();

			if (preferences != null)
				{
					SharedPreferences.Editor editor = preferences.edit();

					if (editor != null)
						{
							editor.putString("REPEAT_MODE", repeatMode.name());
							editor.commit();
						}
				}

			if (message != null  &&  message.length() > 0)
				showToast(message);
		}

	/**
	 * A named preferences file, separate from the activity's own getPreferences file, holds the
	 * shuffle and repeat modes.
	 */
	private SharedPreferences getModePreferences()
		{
			return getSharedPreferences("com.evdatro.kpopringtoneoffline.AudioActivity", MODE_PRIVATE);
		}

	/**
	 * Returns the stored repeat mode, or OFF when none is stored. The list and service fallbacks
	 * apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
		{
			SharedPreferences preferences = getModePreferences();
			Playlist.RepeatMode repeatMode;

			// valueOf throws on a stored name that is not a RepeatMode constant.
			if (preferences != null)
				repeatMode = Playlist.RepeatMode.valueOf( preferences.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()) );
			else
				repeatMode = null;

			// The fallback order is the local list, then the service, then OFF.
			if (repeatMode == null)
				{
					if (playlist != null)
						return playlist.repeatMode;

					if (audioService != null)
						return audioService.getRepeatMode();

					repeatMode = Playlist.RepeatMode.OFF;
				}

			return repeatMode;
		}

	private Playlist.ShuffleMode getShuffleMode()
		{
			SharedPreferences preferences = getModePreferences();
			Playlist.ShuffleMode shuffleMode;

			if (preferences != null)
				shuffleMode = Playlist.ShuffleMode.valueOf( preferences.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()) );
			else
				shuffleMode = null;

			if (shuffleMode == null)
				{
					if (playlist != null)
						return playlist.shuffleMode;

					if (audioService != null)
						return audioService.getShuffleMode();

					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}

			return shuffleMode;
		}

	/**
	 * Empty or null messages show nothing. Otherwise the shared toast is updated and shown again.
	 */
	private void showToast(String message)
		{
			if (message != null  &&  message.length() > 0)
				{
					// The first call creates the toast with empty text, and later calls reuse it.
					if (toast == null)
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

					if (toast != null)
						{
							toast.setText(message);
							toast.show();
						}
				}
		}

	/**
	 * Picks the text colour, from the theme when given -1, and derives the inactive colour. It
	 * then tints every control: transport buttons and times with textColor, mode indicators with
	 * iconColor.
	 */
	private void applyToolbarTheme(int color)
		{
			if (color == -1)
				{
					int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

					if (themeId != 0)
						textColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext(this, themeId) );
				}
			else
				{
					textColor = color;
				}

			// iconColor starts equal to textColor and becomes the theme's inactive variant only
			// when a toolbar theme resolves.
			iconColor = textColor;

			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
				iconColor = ThemeUtils.getInactiveColor( ThemeUtils.createThemedContext(this, themeId), textColor );

			ImageView imageView = (ImageView) findViewById(R.id.play);
			if (imageView != null)
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

			imageView = (ImageView) findViewById(R.id.pause);
			if (imageView != null)
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

			TextView textView = (TextView) findViewById(R.id.track_title);
			if (textView != null)
				textView.setTextColor(textColor);

			textView = (TextView) findViewById(R.id.time_current);
			if (textView != null)
				textView.setTextColor(textColor);

			imageView = (ImageView) findViewById(R.id.prev);
			if (imageView != null)
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

			imageView = (ImageView) findViewById(R.id.next);
			if (imageView != null)
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

			// Both indicators get the inactive colour here until updateShuffleIcon or
			// updateRepeatIcon recolours the active one.
			imageView = (ImageView) findViewById(R.id.indicator_shuffle);
			if (imageView != null)
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

			imageView = (ImageView) findViewById(R.id.indicator_repeat);
			if (imageView != null)
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

			textView = (TextView) findViewById(R.id.time_total);
			if (textView != null)
				textView.setTextColor(textColor);
		}

	/**
	 * Expands the refresh item's action view. Without a menu yet, it sets startProgressWhenReady
	 * so onCreateOptionsMenu can do it later.
	 */
	void showRefreshProgress()
		{
			if (refreshItem != null)
				{
					android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
					startProgressWhenReady = false;
				}
			else
				{
					// Shown once the menu has been created.
					startProgressWhenReady = true;
				}
		}

	/**
	 * Collapses the action view if the item exists and drops any deferred request.
	 */
	private void hideRefreshProgress()
		{
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			startProgressWhenReady = false;
		}

	/**
	 * Syncs the cache, creates or retargets the adapter, scrolls to the saved row, and then starts
	 * an auto-play or refresh track if one is due.
	 */
	void refreshAdapter()
		{
			syncCache();
			if (playlistView == null)
				return;

			// The first call creates the adapter with this activity as all three listeners; later
			// calls only swap its playlist.
			if (playlistView.getAdapter() == null)
				{
					playlistView.setAdapter( new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio595579) );
				}
			else
				{
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

			// listIndex comes from savePlaybackState, and 0 is used when none was saved.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
				{
					int listIndex = preferences.getInt("listIndex", 0);

					if (listLayoutManager != null)
						listLayoutManager.scrollToPosition(listIndex);
				}

			// Auto-play and refresh need both a list and a service. Without them, the flags stay
			// for onServiceConnected to handle.
			if (playlist != null  &&  audioService != null)
				{
					if (autoPlayTrack >= 0)
						{
							boolean matches = playlist.isSame( audioService.getPlaylist() );

							// Because && binds first, the track starts when the service is
							// stopped, or when it is paused on a different list. A playing
							// service, or one paused on this list, is left alone.
							if ( audioService.isStopped()  ||  audioService.isPaused()  &&  !matches )
								playTrack(autoPlayTrack);

							autoPlayTrack = -1;
						}
					else
						{
							// With no auto-play and no pending refresh, there is nothing to start.
							if (!playlistRefreshPending)
								return;

							boolean matches = playlist.isSame( audioService.getPlaylist() );

							if ( audioService.isStopped()  ||  audioService.isPaused()  &&  !matches )
								playTrack(0);
						}

					playlistRefreshPending = false;
				}
		}

	// Hands a freshly loaded playlist to the service, keeping the track it is playing.
	private void syncServicePlaylist(Playlist newPlaylist)
		{
			// Either one missing leaves the service untouched.
			if (audioService == null  ||  newPlaylist == null)
				return;

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
				{
					Playlist.prepare();

					// When the lists do not match, the handover continues only if the service list
					// is the same playlist. A different playlist returns before anything is handed
					// over.
					if ( !servicePlaylist.matches(playlist) )
						{
							if ( !servicePlaylist.isSame(newPlaylist) )
								return;

							// The service list's current index is trusted when it still points at
							// the item the service is playing.
							int trackIndex = servicePlaylist.getCurrentIndex();

							// Otherwise the playing item is looked up in the new list, by item and
							// then by URI. For example, item X found at 5 gives 5; an X that is
							// missing gives -1, which leaves the new list's index unchanged.
							if (  trackIndex == -1  ||
									!AudioItem.areSame( servicePlaylist.getItem(trackIndex),
											audioService.getCurrentItem() )  )
								{
									AudioItem currentItem = audioService.getCurrentItem();

									if (currentItem != null)
										{
											trackIndex = newPlaylist.indexOf(currentItem);

											if (trackIndex == -1)
												trackIndex = newPlaylist.indexOfUri(currentItem.uri);
										}
									else
										{
											trackIndex = -1;
										}
								}

							// Only an index valid in the new list is applied.
							if ( newPlaylist.isValidIndex(trackIndex) )
								newPlaylist.setCurrentIndex(trackIndex);
						}

					// The new list takes the service's player state, so its rows show the current
					// playback state.
					newPlaylist.playerState = audioService.getState();
				}

			// The new list reaches the service whenever the method did not return early.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}

	/**
	 * True only with a bound cache service, a non-empty name, and a file that exists at the path
	 * the service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName)
		{
			return audioCacheService != null  &&
					fileName != null  &&
					fileName.length() > 0  &&
					new File( audioCacheService.getFilePath(fileName) ).exists();
		}

	/**
	 * Handles a row context menu choice. The item id carries the row index, and the group id
	 * selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
			// An item id of -1 carries no row and goes straight to the superclass.
			int adapterIndex = item.getItemId();

			if ( adapterIndex != -1 )
				{
					int groupId = item.getGroupId();
					Intent intent;
					AudioItem audioItem;

					switch(groupId)
						{
							// Ringtone, notification and alarm first need the write-settings
							// permission; setRingtoneWithPermission then checks storage
							// permission.
							case 1:
								if (enableRingtoneAction)
									{
										if ( canWriteSettings() )
											setRingtoneWithPermission(1, adapterIndex);
										else
											requestWriteSettingsPermission(1, adapterIndex);
									}
							break;

							case 2:
								if (enableNotificationAction)
									{
										if ( canWriteSettings() )
											setRingtoneWithPermission(2, adapterIndex);
										else
											requestWriteSettingsPermission(2, adapterIndex);
									}
							break;

							case 3:
								if (enableAlarmAction)
									{
										if ( canWriteSettings() )
											setRingtoneWithPermission(3, adapterIndex);
										else
											requestWriteSettingsPermission(3, adapterIndex);
									}
							break;

							// Sharing a row uses describeItem, and a null item or missing list
							// shows an error toast instead.
							case 4:
								if (enableShareAction)
									{
										intent = null;

										if (playlist != null)
											{
												audioItem = playlist.getItem(adapterIndex);

												if (audioItem != null)
													{
														String sharedText = describeItem(audioItem);

														// An empty description falls back to the brand name,
														// the same as the toolbar share.
														if (sharedText.length() == 0)
															sharedText = getString(R.string.listening_to,
																	AppBranding.getBrandName(this, appNameId) );

														intent = new Intent(Intent.ACTION_SEND);
														intent.setType("text/plain");
														intent.putExtra(Intent.EXTRA_TEXT, sharedText);
													}
												else
													{
														Toast.makeText(this, R.string.error_could_not_get_selected_item,
																Toast.LENGTH_LONG).show();
													}
											}
										else
											{
												Toast.makeText(this, R.string.error_no_playlist,
														Toast.LENGTH_LONG).show();
											}

										if (intent != null)
											startActivity(intent);
									}
							break;

							// The item is stored and the spinner is shown; onPrepareDialog starts
							// the fetch for it.
							case 6:
								if (playlist != null)
									{
										audioItem = playlist.getItem(adapterIndex);

										if (audioItem != null)
											{
												audioItem.type.isLiveStream();
												pendingTrackInfoItem = audioItem;
												showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
											}
									}
							break;

							// Download then play: the cache download carries a play intent for
							// AudioService that fires when the download completes.
							case 11:
								if (playlist != null)
									{
										audioItem = playlist.getItem(adapterIndex);

										if (  (audioItem != null)  &&
												audioItem.isCacheable()  &&
												!audioItem.type.isLiveStream()  )
											{
												// Each PendingIntent gets its own request code from
												// RequestCodes.next(), so the play and load intents
												// do not replace each other.
												int requestId = RequestCodes.next();
												Playlist currentPlaylist = playlist;
												String title = audioItem.title;

												Intent playIntent;
												playIntent = new Intent("com.evdatro.kpopringtoneoffline.audio.action.PLAY",
														null,
														this,
														AudioService.class);

												playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", adapterIndex);
												playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYER_TYPE", 0);

												if (currentPlaylist != null)
													playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_ID",
															currentPlaylist.id);

												playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_MANAGER_PREFIX",
														Audio595579_PlaylistManager.getActionPrefix() );

												if ( (title != null)  &&
														!title.isEmpty()  )
													playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.TITLE", title);

												// The play intent also carries a PendingIntent that
												// reloads the saved playlist JSON through the
												// manager.
												Intent loadIntent;
												loadIntent = Audio595579_PlaylistManager.createLoadIntent(this,
														"Audio595579_playlist.json");

												playIntent.putExtra("com.evdatro.kpopringtoneoffline.extra.PLAYLIST_LOAD_INTENT",
														PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

												// Flags 0 with a fresh request code create a new
												// PendingIntent rather than updating an existing
												// one.
												PendingIntent playPending;
												playPending = PendingIntent.getService(this, requestId, playIntent, 0);

												if (playPending != null)
													{
														// A bound cache service takes the request directly;
														// otherwise the same request goes out as a DOWNLOAD
														// start intent with AUTOPLAY set.
														if (audioCacheService != null)
															{
																audioCacheService.download(audioItem.uri, false, true, playPending);
															}
														else
															{
																// The application context is used, so the intent
																// does not hold a reference to this activity.
																intent = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DOWNLOAD",
																		null,
																		getApplicationContext(),
																		AudioCacheService.class);

																intent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", audioItem.uri);
																intent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", true);
																intent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY_INTENT", playPending);

																startService(intent);
															}

														getEventName();
														getActivityTitleForAnalytics();
													}
												else
													{
														Toast.makeText(this, R.string.error_unable_to_start_audio_service,
																Toast.LENGTH_LONG).show();
													}
											}
									}
							break;

							// Download only: the same checks as download-and-play, without the
							// play intent.
							case 12:
								if ( playlist != null )
									{
										audioItem = playlist.getItem(adapterIndex);

										if (  (audioItem != null)  &&
												audioItem.isCacheable()  &&
												!audioItem.type.isLiveStream()  )
											{
												if (audioCacheService != null)
													audioCacheService.downloadDefault(audioItem.uri);
												else
													{
														intent = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);

														intent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", audioItem.uri);
														intent.putExtra("com.evdatro.kpopringtoneoffline.extra.AUTOPLAY", false);

														startService(intent);
													}
											}
									}
							break;

							// Cancelling needs a bound cache service; without one, nothing
							// happens.
							case 13:
								if (  (playlist != null)  &&
										(audioCacheService != null)  )
									{
										audioItem = playlist.getItem(adapterIndex);

										if (audioItem != null)
											audioCacheService.cancelDownload(audioItem.uri);
									}
							break;

							// Both groups play the row and log nothing else.
							case 14:
							case 15:
								playTrack(adapterIndex);
								getEventName();
								getActivityTitleForAnalytics();
							break;

							// Pause and stop act only when the row is the current track of the
							// list the service is playing.
							case 16:
								if (  (audioService != null)  &&
										(playlist != null)  &&
										playlist.isSame( audioService.getPlaylist() )  &&
										playlist.isCurrent(adapterIndex)  )
									{
										audioService.resumePosition = 0;
										audioService.setPlayWhenReady(false);

										intent = new Intent(audioService.getPauseAction(), null, this,
												audioService.getClass());

										startService(intent);
									}
							break;

							case 17:
								if (  (audioService != null)  &&
										(playlist != null)  &&
										playlist.isSame( audioService.getPlaylist() )  &&
										playlist.isCurrent(adapterIndex)  )
									{
										audioService.resumePosition = 0;
										audioService.setPlayWhenReady(false);

										intent = new Intent(audioService.getStopAction(), null, this,
												audioService.getClass());

										startService(intent);
									}
							break;

							// Restart from the beginning: for the current track, the service seeks
							// to 0 and the cached progress is reset. Other rows only have their
							// stored progress reset, and only when the cache service is bound.
							case 18:
								if ( (audioService != null)  &&
										(playlist != null)  )
									{
										boolean repaint = false;

										// Only the service's current track can be seeked; other
										// rows need a bound cache service to change.
										if (  playlist.isSame( audioService.getPlaylist() )  &&
												playlist.isCurrent(adapterIndex)  )
											{
												audioService.resumePosition = 0;
												audioService.setPlayWhenReady(false);
												audioService.seekTo(0);

												if (audioCacheService != null)
													audioCacheService.setProgress( playlist.getUri(adapterIndex), 0 );

												repaint = true;
											}
										else if (audioCacheService != null)
											{
												audioCacheService.setProgress( playlist.getUri(adapterIndex), 0 );
												repaint = true;
											}

										if (repaint)
											{
												RecyclerView.Adapter adapter = playlistView.getAdapter();
												if (adapter != null)
													adapter.notifyDataSetChanged();
											}
									}
							break;

							// Deleting goes through the bound service or, without one, a DELETE
							// start intent.
							case 19:
								if ( playlist != null )
									{
										audioItem = playlist.getItem(adapterIndex);

										if (audioItem != null)
											{
												if (audioCacheService != null)
													audioCacheService.deleteCachedFile(audioItem.uri);
												else
													{
														intent = new Intent("com.evdatro.kpopringtoneoffline.AudioCache.action.DELETE",
																null,
																getApplicationContext(),
																AudioCacheService.class);

														intent.putExtra("com.evdatro.kpopringtoneoffline.extra.FROM_URI", audioItem.uri);

														startService(intent);
													}
											}
									}
							break;

							default:
								return super.onContextItemSelected(item);
						}

					// Every handled group returns true, even when a condition skipped the action.
					return true;
				}

			return super.onContextItemSelected(item);
		}

	/**
	 * Runs on every showDialog. The info dialog is filled from the trackInfo fields, and the wait
	 * dialog starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
			super.onPrepareDialog(id, dialog);

			// Each section's heading, rule and text are shown together when its text is non-empty
			// and hidden together otherwise.
			if (id == DIALOG_TRACK_INFO)
				{
					if ( showingTrackInfo  &&
							(trackInfoView != null) )
						{
							String text;
							TextView textView;

							textView = (TextView) trackInfoView.findViewById(R.id.title_text);
							text = getString(R.string.track_has_no_title);

							// An empty title shows the track_has_no_title string.
							if ( (trackInfoTitle != null)  &&
									(trackInfoTitle.length() > 0)  )
								text = trackInfoTitle;

							if (textView != null)
								textView.setText(text);

							View heading;
							heading = trackInfoView.findViewById(R.id.artist_heading);

							View rule;
							rule = trackInfoView.findViewById(R.id.artist_line);

							textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

							// The artist section is hidden for the empty artist that showTrackInfo
							// and showBasicTrackInfo both set.
							if (  (trackInfoArtist != null)  &&
									(trackInfoArtist.length() > 0)  )
								{
									if (heading != null)
										heading.setVisibility(View.VISIBLE);

									if (rule != null)
										rule.setVisibility(View.VISIBLE);

									if (textView != null)
										{
											textView.setText(trackInfoArtist);
											textView.setVisibility(View.VISIBLE);
										}
								}
							else
								{
									if (heading != null)
										heading.setVisibility(View.GONE);

									if (rule != null)
										rule.setVisibility(View.GONE);

									if (textView != null)
										textView.setVisibility(View.GONE);
								}

							heading = trackInfoView.findViewById(R.id.album_heading);
							rule = trackInfoView.findViewById(R.id.album_line);
							textView = (TextView) trackInfoView.findViewById(R.id.album_text);

							if (  (trackInfoAlbum != null)  &&
									(trackInfoAlbum.length() > 0)  )
								{
									if (heading != null)
										heading.setVisibility(View.VISIBLE);

									if (rule != null)
										rule.setVisibility(View.VISIBLE);

									if (textView != null)
										{
											textView.setText(trackInfoAlbum);
											textView.setVisibility(View.VISIBLE);
										}
								}
							else // if album doesn't have any text...
								{
									if (heading != null)
										heading.setVisibility(View.GONE);

									if (rule != null)
										rule.setVisibility(View.GONE);

									if (textView != null)
										textView.setVisibility(View.GONE);
								}

							heading = trackInfoView.findViewById(R.id.year_heading);
							rule = trackInfoView.findViewById(R.id.year_line);
							textView = (TextView) trackInfoView.findViewById(R.id.year_text);

							if (  (trackInfoYear != null)  &&
									(trackInfoYear.length() > 0)  )
								{
									if (heading != null)
										heading.setVisibility(View.VISIBLE);

									if (rule != null)
										rule.setVisibility(View.VISIBLE);

									if (textView != null)
										{
											textView.setText(trackInfoYear);
											textView.setVisibility(View.VISIBLE);
										}
								}
							else // if year doesn't have any text...
								{
									if (heading != null)
										heading.setVisibility(View.GONE);

									if (rule != null)
										rule.setVisibility(View.GONE);

									if (textView != null)
										textView.setVisibility(View.GONE);
								}

							heading = trackInfoView.findViewById(R.id.shoutcast_heading);
							rule = trackInfoView.findViewById(R.id.shoutcast_line);
							textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

							if (  (trackInfoShoutcast != null)  &&
									(trackInfoShoutcast.length() > 0)  )
								{
									if (heading != null)
										heading.setVisibility(View.VISIBLE);

									if (rule != null)
										rule.setVisibility(View.VISIBLE);

									if (textView != null)
										{
											textView.setText(trackInfoShoutcast);
											textView.setVisibility(View.VISIBLE);
										}
								}
							else // if shoutcast doesn't have any text...
								{
									if (heading != null)
										heading.setVisibility(View.GONE);

									if (rule != null)
										rule.setVisibility(View.GONE);

									if (textView != null)
										textView.setVisibility(View.GONE);
								}

							heading = trackInfoView.findViewById(R.id.description_heading);
							rule = trackInfoView.findViewById(R.id.description_line);
							textView = (TextView) trackInfoView.findViewById(R.id.description_text);

							if (  (trackInfoDescription != null)  &&
									(trackInfoDescription.length() > 0)  )
								{
									if (heading != null)
										heading.setVisibility(View.VISIBLE);

									if (rule != null)
										rule.setVisibility(View.VISIBLE);

									if (textView != null)
										{
											textView.setText(trackInfoDescription);
											textView.setVisibility(View.VISIBLE);

											final ScrollView scrollView;
											scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

											// The saved scroll offset is applied in a posted
											// runnable, after the dialog has laid out its text.
											if (scrollView != null)
												{
													scrollView.post( new Runnable()
													{
														@Override
														public final void run()
														{
															scrollView.scrollTo(0, trackInfoScrollY);
														}
													});
												}
										}
								}
							else // if the description doesn't have any text...
								{
									if (heading != null)
										heading.setVisibility(View.GONE);

									if (rule != null)
										rule.setVisibility(View.GONE);

									if (textView != null)
										textView.setVisibility(View.GONE);
								}
						}
				}
			else if (id == DIALOG_WAIT_FOR_TRACK_INFO)
				{
					// A null item, for example after the activity was recreated with nothing
					// saved, posts the error runnable and starts no fetch.
					final AudioItem item = pendingTrackInfoItem;

					if (item == null)
						{
							if (handler != null)
								handler.post( new Audio595579ErrorRunnable(this) );
							return;
						}

					// For live streams, the page details are fetched unless this URI failed
					// before, in which case empty info is shown at once.
					if ( item.type.isLiveStream() )
						{
							// Streams whose page failed last time are not fetched again.
							if ( hasNewHtml(item.uri) )
								{
									pendingTrackInfoItem = item;

									ShoutcastInfoTask loader = new ShoutcastInfoTask( new Audio595579DownloadListener(this, item) );
									trackInfoTask = loader;
									loader.execute(item.uri);
									return;
								}

							// ShoutcastInfo.empty() is the same instance that showTrackInfo
							// compares against, so only the title and description are shown.
							showTrackInfo(item, ShoutcastInfo.empty());
							return;
						}

					pendingTrackInfoItem = item;

					TrackInfoCallback trackInfoCallback = new Audio595579TrackInfoCallback(this, item);

					// Asset tracks are read from the APK; any other non-stream track is fetched
					// remotely.
					if ( item.isAsset() )
						{
							AssetMetadataTask preparer = new AssetMetadataTask(trackInfoCallback);
							trackInfoTask = preparer;

							try
								{
									String uri = item.uri;
									String folder = playlist != null ? playlist.folder : Playlist.FOLDER;
									// The path is folder/uri, or just uri when the folder is null
									// or empty.
									String path = (folder != null  &&  !"".equals(folder)) ? folder + "/" + uri : uri;

									preparer.execute(getAssets().openFd(path));
									return;
								}
							catch (IOException e)
								{
									// When the asset cannot be opened, the task and pending item
									// are cleared and the reset runnable is posted for this item.
									e.printStackTrace();
									trackInfoTask = null;
									pendingTrackInfoItem = null;

									if (handler != null)
										handler.post( new Audio595579ResetRunnable(this, item) );
									return;
								}
						}

					// Remote items hand their URI to RemoteTrackInfoTask, and its callback
					// receives the result.
					RemoteTrackInfoTask preparer = new RemoteTrackInfoTask(trackInfoCallback);
					trackInfoTask = preparer;
					preparer.execute(item.uri);
				}
		}

	/**
	 * Called once per id until removeDialog. The info dialog is reused across showings, and the
	 * wait dialog is removed after each use.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// trackInfoView keeps the inflated layout, so onPrepareDialog and
				// onSaveInstanceState can reach its views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			// Cancelling the spinner cancels the fetch and removes the dialog, so its next showing
			// is built fresh.
			case DIALOG_WAIT_FOR_TRACK_INFO:
				ProgressDialog progress;
				progress = new ProgressDialog(this);

				progress.setMessage( getString(R.string.getting_track_info) );

				progress.setIndeterminate(true);

				progress.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Without a running task, cancelling only closes the dialog and leaves
						// pendingTrackInfoItem set.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
						}
					}
				});

				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Clears the task state at once and posts the dialog work through handler, so it runs on the
	 * main thread whatever thread calls this method.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// A null metadata, or the instance from ShoutcastInfo.empty(), shows just the item's title
		// and no stream section.
		if (handler != null)
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

					String shoutcast;

					// Only the exact instance returned by ShoutcastInfo.empty() is matched here,
					// because == compares references.
					if ( (metadata == null)  ||
							(metadata == ShoutcastInfo.empty() )  )
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					else
					{
						String newLine;
						newLine = System.getProperty("line.separator");

						// A song title from the stream is placed two lines below the item title.
						if ( metadata.getSongTitle().length() > 0 )
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						int resId;

						// A non-zero online value selects the online status string; zero selects
						// the offline one.
						resId = R.string.metadata_status_offline;
						if (metadata.online != 0)
							resId = R.string.metadata_status_online;

						// The stream section has five lines: status, current and unique listeners,
						// peak, maximum, and bitrate.
						shoutcast = getString(resId) +
								newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners,
										metadata.uniqueListeners) + newLine +
								getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + newLine +
								getString( R.string.metadata_max_listeners, metadata.maxListeners ) + newLine +
								getString( R.string.metadata_bitrate, metadata.bitrate );
					}

					// Streams carry no artist, album or year, so those sections are hidden.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Shows the title and description of an item whose details could not be read.
	private void showBasicTrackInfo(AudioItem item)
	{
		// The spinner is removed directly, so callers must already be on the main thread.
		removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;

		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Builds the row's context menu. Group ids 1, 2, 3, 4 and 6 match the cases in
	 * onContextItemSelected, and the row index rides in the item id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterDataIndex)
	{
		if ( (playlist == null)  ||
				!playlist.isValidIndex(adapterDataIndex)  )
			return;

		AudioItem item = playlist.getItem(adapterDataIndex);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, adapterDataIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio, matching the check in
		// setRingtone.
		if ( enableRingtoneAction  &&  isPhoneDevice() )
			menu.add(1, adapterDataIndex, 0, R.string.audio_context_menu_ringtone);

		if (enableNotificationAction)
			menu.add(2, adapterDataIndex, 0, R.string.audio_context_menu_notification_sound);

		if (enableAlarmAction)
			menu.add(3, adapterDataIndex, 0, R.string.audio_context_menu_alarm_sound);

		if (enableShareAction)
			menu.add(4, adapterDataIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Plays the clicked row.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the list's current index, hands the list to the service, and starts playback of the
	 * index. If the service is not bound, it binds with the same intent and leaves the UI refresh
	 * to onServiceConnected.
	 */
	private void playTrack(int trackIndex)
	{
		// The index moves even when playback cannot start, so a later play uses it.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter) playlistView.getAdapter();

		AudioItem item;
		// The item is taken from the adapter, so a missing adapter or an out-of-range index stops
		// here.
		item = adapter != null ? adapter.getItem(trackIndex) : null;

		if ( (item == null)  ||
				(audioService == null)  )
			return;

		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setPlayWhenReady(false);

		Intent intent;
		intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.evdatro.kpopringtoneoffline.extra.TRACK_INDEX", trackIndex);

		startService(intent);
		trackTitleView = null;

		// Binding with the play intent itself makes onServiceConnected run the usual
		// reconciliation once the service is up.
		if (!serviceBound)
		{
			bindingInProgress = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		refreshPlaybackUi();
	}

	// True unless the device reports that it has no phone radio.
	private boolean isPhoneDevice()
	{
		TelephonyManager manager;
		manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no radio.
		return manager == null  ||  manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False for null and for the URI stored in lastBadHtml, and true for any other URI.
	 */
	private boolean hasNewHtml(String newHtml)
		{
			return (newHtml != null)  &&
					!newHtml.equals(lastBadHtml);
		}

	/**
	 * Asks the manager service to write the current list to the playlist JSON file.
	 */
	private void savePlaylist()
		{
			Intent intent;
			intent = new Intent("com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.action.SAVE", null,
					this,
					Audio595579_PlaylistManager.class);

			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio595579_playlist.json");

			// The intent carries only the file name; the list itself is placed with
			// setLoadedPlaylist first.
			Audio595579_PlaylistManager.setLoadedPlaylist(playlist);
			startService(intent);
		}

	private static String getEventName()
		{
			return "Audio".toLowerCase() + "_event";
		}

	/**
	 * Asks the manager to read the saved JSON list; the outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expirationMillisecs)
		{
			Intent intent;
			intent = new Intent("com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.action.LOAD", null,
					this,
					Audio595579_PlaylistManager.class);

			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio595579_playlist.json");
			// The maximum age sets how old a saved copy may be; onCreate passes 0 after
			// recreation.
			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);

			startService(intent);
		}

	/**
	 * Seeds the manager with an empty list carrying this playlist's id and the stored modes, then
	 * has it fill the list from the four resource arrays. Progress shows until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
		{
			Intent intent;
			intent = new Intent("com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.action.EXPAND", null,
					getApplicationContext(),
					Audio595579_PlaylistManager.class);

			Playlist.Builder builder;
			builder = new Playlist.Builder(this);

			// The id matches the one onCreate builds with, so the expanded list is the same
			// playlist.
			builder.id = "Audio595579/playlist_1035534_893159_595579";
			builder.loadMode = Playlist.LoadMode.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.className = getClass().getName();

			// The seeded list stays in the manager's static slot, where getLoadedPlaylist returns
			// the result after expansion.
			Audio595579_PlaylistManager.setLoadedPlaylist( builder.build() );

			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio595579_track_files);
			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio595579_track_titles);
			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio595579_track_descriptions);
			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio595579_track_types);
			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", "Audio595579_playlist.json");
			// The manager is asked to save after expanding, which is why the EXPANDED handler does
			// not call savePlaylist.
			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			showRefreshProgress();
		}
}
