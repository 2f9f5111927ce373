package com.evdatro.kpopringtoneoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Status lives in a field and in shared preferences, so static
 * helpers given only a context can read it.
 */
public class Audio595579_PlaylistManager extends IntentService {
	// Modes of operation
	// mode to load playlist
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	// mode to expand loaded playlist
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	// mode to save loaded playlist
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	// action to cancel loading, expanding or saving
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// broadcast actions for broadcast receivers
	private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// intent extra parameters
	// extra: name of file to load, save or expanded
	private static final String EXTRA_FILENAME = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME";
	// extra: max age of playlist file (in milliseconds), if loading
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// extra: status of loading/saving/expanding playlist, if known
	private static final String EXTRA_STATUS = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.STATUS";
	// extra: playlist id
	private static final String EXTRA_PLAYLIST_ID = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.PLAYLIST_ID";
	// extras: playlist track definitions, if expanding
	// this is a resource id for an array of file names
	private static final String EXTRA_FILES_RES_ID = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILES_RES_ID";
	// this is a resource id for an array of track titles
	private static final String EXTRA_TITLES_RES_ID = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TITLES_RES_ID";
	// this is a resource id for an array of track descriptions
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// this is a resource id for an array of track types
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When true and a filename is given, the expanded playlist is saved right after the EXPANDED
	 * broadcast.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evdatro.kpopringtoneoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// shared preferences name for playlist state
	private static final String PLAYLIST_PERSISTENCE = getActionPrefix();
	// shared preferences key for playlist state
	private static final String PLAYLIST_PERSISTENCE_STATE = "STATUS";
	// currently loaded playlist
	private static Playlist loadedPlaylist;
	// last recorded manager status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// last known playlist storage for loading or saving
	private volatile Playlist.PlaylistStorage storage;
	// currently active playlist expander
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	// broadcast manager
	private LocalBroadcastManager broadcastManager;

	public Audio595579_PlaylistManager() {
		// all work is done in a background thread
		// and caller is expected to maintain a broadcast receiver
		super("Audio595579_PlaylistManager");
	}

	/**
	 * Max age 0 disables the age check, so a playlist of any age loads as FRESH.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent =
				new Intent(ACTION_LOAD, null, context,
						Audio595579_PlaylistManager.class);
		// filename of playlist must be specified
		intent.putExtra(EXTRA_FILENAME, filename);
		// accept a playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it was read and is recent enough, and null otherwise. If
	 * storage reports aborted, no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				final long nowMillis = System.currentTimeMillis();
				// load playlist from persistent storage and determine if it is too old
				storage.open(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long ageMillis = nowMillis - storage.timestampMillis;
					// With maxAgeMillis 86,400,000 (one day), a file stamped 90,000,000 ms ago is
					// STALE, and so is one stamped in the future (negative age). A maxAgeMillis of
					// 0 or less skips the check.
					if (!(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))) {
						// read track definitions
						playlist = storage.toPlaylist(this);
						// update status to FRESH
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// update status to STALE
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus even after the service is
	 * gone. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				ctx.getSharedPreferences(PLAYLIST_PERSISTENCE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_PERSISTENCE_STATE)) {
			status =
					PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PERSISTENCE_STATE,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Prefixes every action and broadcast name and is also the shared preferences file name.
	 * Changing it orphans the stored status.
	 */
	public static String getActionPrefix() {
		return "com.evdatro.kpopringtoneoffline.Audio595579.PlaylistManager.";
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// update status to SAVING
		setStatus(PlaylistStatus.SAVING);
		// save playlist to persistent storage
		storage = new Playlist.PlaylistStorage(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			// update status to SAVED
			setStatus(PlaylistStatus.SAVED);
			// broadcast PLAYLIST_SAVED action
			final Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_SAVED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bcastIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns. The field copy feeds EXTRA_STATUS in broadcasts.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
				getSharedPreferences(PLAYLIST_PERSISTENCE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_PERSISTENCE_STATE, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed. Filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// reuse same broadcast manager for all methods
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * No abort is requested while status is SAVING, so a save in progress runs to its end.
	 */
	@Override
	public void onDestroy() {
		// abort a running load or save, unless the service is saving
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isStarted() || storage.isRunning())) {
			storage.abortMode = Playlist.PlaylistStorage.StorageAbortMode.ABORT;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning()))  {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// update status to LOADING
			setStatus(PlaylistStatus.LOADING);
			// extract parameters from intent extras
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This default applies only when the extra is absent: 1000*60*60*24 = 86,400,000 ms,
			// one day. createLoadIntent always sets 0.
			final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// load playlist from persistent storage
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked only after the load returns, so a playlist read before the cancel arrived is
			// dropped and reported as CANCELLED_LOADING.
			if (cancelled
					|| (storage != null && storage.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// update status to CANCELLED_LOADING
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// broadcast PLAYLIST_LOADED action
				if (playlist != null) {
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on a successful, uncancelled load. A failed load keeps the
					// previous playlist.
					loadedPlaylist = playlist;
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			} else {
				// playlist could not be loaded: broadcast PLAYLIST_NOT_LOADED action
				final Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// update status to EXPANDING
			setStatus(PlaylistStatus.EXPANDING);
			// extract parameters from intent extras
			// playlist with parameter substitutions to expand
			final Playlist unexpandedPlaylist = loadedPlaylist;
			// Expansion starts from the playlist kept by an earlier load or expansion. With none
			// kept, it fails at once.
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = unexpandedPlaylist.id;
			// resource id of file names array, if expanding
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// resource id of track titles array, if expanding
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			// resource id of track descriptions array, if expanding
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			// resource id of track types array, if expanding
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test. savePlaylist then rejects it with
			// ERROR_SAVING after the EXPANDED broadcast has gone out.
			final boolean saveAfterExpanding =
					!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// expand playlist
			Playlist playlist;
			if (cancelled) {
				playlist = null;
				// update status to CANCELLED_EXPANDING
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if (unexpandedPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// set up configurable playlist expander
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (expander != null) {
						// read track definitions
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// preserve playlist details
						expander.author = unexpandedPlaylist.author;
						expander.genre = unexpandedPlaylist.genre;
						expander.imageUrl = unexpandedPlaylist.imageUrl;
						expander.description = unexpandedPlaylist.description;
						expander.className = unexpandedPlaylist.className;
						// expand and build playlist
						playlist =
								expander.addTracks(filenames, titles, descriptions,
										trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}
			// A cancelled expander wins over a built playlist, and the result is reported as
			// CANCELLED_EXPANDING.
			if (!(expander == null || !expander.isCancelled())) {
				// update status to CANCELLED_EXPANDING
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				// update status to EXPANDED
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				// broadcast PLAYLIST_EXPANDED action
				if (playlist != null) {
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// keep reference to newly expanded playlist
					loadedPlaylist = playlist;
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return;
			} else {
				// update status to ERROR_EXPANDING
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// update status to SAVING
			setStatus(PlaylistStatus.SAVING);
			// extract parameters from intent extras
			// playlist to save
			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// save playlist track definitions and metadata to persistent storage
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// this action is handled in onStartCommand
		}
	}

	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread while onHandleIntent
	 * may still be busy on the worker thread; a queued intent would wait behind the work it is
	 * meant to cancel.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// set flag to indicate that this service was cancelled
				cancelled = true;
				if (storage != null) {
					// abort any load or save
					storage.abortMode = Playlist.PlaylistStorage.StorageAbortMode.ABORT;
				}
				if (expander != null) {
					// cancel expanding
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued,
				// so pending requests are dropped.
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
