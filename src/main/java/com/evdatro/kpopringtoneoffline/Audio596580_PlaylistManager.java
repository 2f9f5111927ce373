/*
 * Runs playlist load, expand and save jobs on the single background worker that IntentService
 * provides, with the intent's action choosing the job. Each job records its progress through
 * setStatus, which writes it both to a field and to private shared preferences, so the static
 * helpers such as readStatus can check it from other components. Results go out as local
 * broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save jobs take as their input. Cancel intents are caught in onStartCommand before
 * they are queued, so they can flag and abort work already in progress.
 */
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

public class Audio596580_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and kept between jobs; an expand or save only works
	 * after a load, an earlier expand or setCurrentPlaylist has filled it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand while onHandleIntent reads it on the worker thread,
	 * hence volatile; nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields, not locals, so that onStartCommand and onDestroy on the main thread can
	 * reach the job running on the worker and cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStorage store;

	public Audio596580_PlaylistManager() {
		super("Audio596580_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the status from preferences rather than the field, so they report the
	 * last committed state of whatever instance last ran.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent without
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.action.LOAD", null, context, Audio596580_PlaylistManager.class);
		intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sends the current status name so receivers can tell which phase failed; the filename and id
	 * extras are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the file opened and is fresh enough, after setting FRESH;
	 * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
	 * left unchanged if the store was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStorage();
		if (store != null) {
			try {
				// The clock is read before open, so the age is measured from when the load
				// started, not from when opening finished.
				long currAgeMillis = System.currentTimeMillis();
				store.open(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					currAgeMillis -= store.timestampMillis;
					// Because && binds tighter than ||, a max age of zero or less accepts any
					// timestamp. Example: with a max age of 86400000 and a file written 7200000 ms
					// ago, the age is 7200000 and the file is FRESH; a timestamp in the future
					// gives a negative age and STALE.
					if ((maxAgeMillis <= 0) || (currAgeMillis >= 0) && (currAgeMillis <= maxAgeMillis)) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is deliberately not aborted, so a playlist being written is allowed
		// to finish.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isStarted() || store.isRunning())) {
			store.abortMode = Playlist.PlaylistStorage.StorageAbortMode.ABORT;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit; an explicit 0 means no limit.
				final long maxAgeMillis = intent.getLongExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("").equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Covers a cancel intent received through onStartCommand as well as cancellation
				// seen by the store; expander may still hold an object from an earlier expand in
				// the same instance.
				if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// that call getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The status extra tells receivers why nothing was loaded, for example STALE
					// or NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs a playlist to build on; without one the job fails at once.
				Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = existingPlaylist.id;
				final int filesResId = intent.getIntExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !("").equals(filename) && intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (existingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the existing id, title and metadata and gets the
						// tracks from the four resource arrays, which are read in matching order.
						expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
						if (expander != null) {
							String[] fileUrls = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							expander.description = existingPlaylist.description;
							expander.imageUrl = existingPlaylist.imageUrl;
							expander.author = existingPlaylist.author;
							expander.genre = existingPlaylist.genre;
							expander.className = existingPlaylist.className;
							playlist = expander.addTracks(fileUrls, titles, descriptions, types).build();
						}
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one, so a later SAVE intent
						// writes the expanded version.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if (("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent reaches the worker, so a cancel takes
		// effect while a job is running. The intent is still passed to super and queued, where
		// onHandleIntent ignores it.
		if ((intent != null) && "com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.abortMode = Playlist.PlaylistStorage.StorageAbortMode.ABORT;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast; only a completed save sets SAVED and broadcasts
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStorage(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences("com.evdatro.kpopringtoneoffline.Audio596580.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
