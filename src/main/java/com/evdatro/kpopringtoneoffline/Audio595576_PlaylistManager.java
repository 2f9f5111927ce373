/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome to in-process listeners through LocalBroadcastManager. Every job step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving helpers can query progress without a service
 * instance. The last loaded or expanded playlist is kept in the static loadedPlaylist, which
 * EXPAND and SAVE read, so a LOAD or a setLoadedPlaylist call has to come first. A CANCEL intent
 * is handled in onStartCommand on the main thread, where it flags the running storage or expander
 * while the worker is still busy.
 */
package com.evdatro.kpopringtoneoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio595576_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and static caller in the process; replaced on each successful load
	 * or expansion and read as the source for EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread creates these objects while onStartCommand and onDestroy,
	 * on the main thread, read them to abort or cancel the running job.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * read it to report why a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled = false;

	public Audio595576_PlaylistManager() {
		super("Audio595576_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness test in
	 * loadPlaylist, so a stored playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.action.LOAD", null, context,
				Audio595576_PlaylistManager.class);

		intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the status persisted by setStatus, and returns UNKNOWN when the preferences hold no
	 * STATUS entry yet, for example before any job has run.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(
				"com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager", MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			String noEntry = status.name();
			String statusString = preferences.getString("STATUS", noEntry);

			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * LOADING and EXPANDING both count as loading, so a caller waiting on a load also waits out an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean loading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

		return loading;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean expanding = (status == PlaylistStatus.EXPANDING);

		return expanding;
	}

	/**
	 * EXPANDING also counts as saving, because an expansion can end in savePlaylist when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean saving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

		return saving;
	}

	public static String getActionPrefix() {
		return "com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained here, before any intent reaches onHandleIntent, because every result and error
		// path broadcasts through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; otherwise an unfinished load is told to abort, and an
		// expansion is cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isStarted() || storage.isRunning()) {
					// A load or save is still running, so abort it
					storage.abortMode = Playlist.PlaylistStorage.StorageAbortMode.ABORT;
				}
			}
		}

		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				// An expansion is still running, so cancel it
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService calls onStartCommand on the main thread before it queues the intent,
			// so checking for CANCEL here reaches a job the worker is still running instead of
			// waiting behind it in the queue.
			if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;

				if (storage != null) {
					Playlist.PlaylistStorage.StorageAbortMode mode = Playlist.PlaylistStorage.StorageAbortMode.ABORT;

					storage.abortMode = mode;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAge = intent.getLongExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null or empty filename ends the job with ERROR_LOADING before any storage is
				// opened.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked before the null result, so a cancelled load reports CANCELLED_LOADING in
				// an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
				if (cancelled
						|| (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					// Tell listeners that the playlist could not be loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadPlaylist returns null for STALE, NOT_FOUND and ERROR_LOADING, so this
					// status extra tells receivers which of these happened.
					broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so a receiver that calls
						// getLoadedPlaylist sees the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else {
				if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					if (loadedPlaylist != null) {
						Playlist origPlaylist = loadedPlaylist;
						final String id = origPlaylist.id;
						Playlist playlist = null;
						Resources resources = getResources();
						// Missing resource extras default to 0; the four ids name string arrays
						// that getStringArray must resolve, so the sender has to supply all four.
						int filesId = intent.getIntExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesId = intent.getIntExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsId = intent.getIntExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesId = intent.getIntExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String filename = intent.getStringExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME");
						// An empty filename turns the save off; a null filename leaves the extra
						// in force, and savePlaylist then rejects it with ERROR_SAVING.
						boolean saveAfterExpanding = (("".equals(filename))) ? false
								: intent.getBooleanExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, origPlaylist.id);
							return;
						} else if (origPlaylist != null) {
							if (resources != null) {
								// The result is built from the original id, title and metadata
								// copied below, plus the tracks passed to addTracks.
								expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);

								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									expander.description = origPlaylist.description;
									expander.genre = origPlaylist.genre;
									expander.author = origPlaylist.author;
									expander.imageUrl = origPlaylist.imageUrl;
									expander.className = origPlaylist.className;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}

						// The expander can be cancelled from onStartCommand while it builds, so
						// this check comes before the result is judged.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
						} else {
							if (playlist == null) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, id);
							} else {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is notified before loadedPlaylist is replaced and
								// PLAYLIST_EXPANDED is sent.
								AudioService.onPlaylistExpanded(playlist);

								if (playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									loadedPlaylist = playlist;
									broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}

								// Saving moves the status on from EXPANDED to SAVING, and then to
								// SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(playlist, filename);
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.action.SAVE".equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME");
						// Saves whatever loadedPlaylist holds at this moment; with none loaded,
						// savePlaylist reports ERROR_SAVING.
						savePlaylist(loadedPlaylist, filename);
					} else {
						if ("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.action.CANCEL".equals(action)) {
							// Cancelling is handled in onStartCommand
						}
					}
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Assigned to the field before opening, so a CANCEL or onDestroy on the main thread can
		// set its abort mode while open runs.
		storage = new Playlist.PlaylistStorage();

		if (storage != null) {
			try {
				long now = System.currentTimeMillis();

				storage.open(this, filename);

				// A cancelled open returns null without changing the status, which leaves the
				// cancellation check in onHandleIntent to report it.
				if (storage.isCancelled() || storage.hasFailed()) {
					if (storage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} else {
					// now was taken before open, so the time spent reading does not count toward
					// the age.
					long age = now - storage.timestampMillis;

					// With maxAge 86400000 (one day) and a file stamped 25 hours ago, age is
					// 90000000 and the playlist is STALE; a timestamp in the future gives a
					// negative age and is stale too. A maxAge of 0 or less skips this test.
					if ((maxAge > 0) && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// Only this path reports FRESH and notifies AudioService; every other path
					// returns null.
					playlist = storage.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException fnfX) {
				// A missing file is reported as NOT_FOUND, apart from other I/O failures, which
				// give ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls straight through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in the field so onDestroy can see it; onDestroy leaves a save running while the
			// status is SAVING.
			storage = new Playlist.PlaylistStorage(playlist);

			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException iox) {
					// An I/O failure is only logged here and is then reported below as
					// ERROR_SAVING.
					iox.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads status as soon as setStatus
		// returns.
		this.status = status;
		String prefsName = "com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager";

		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the next job
				// step or broadcast, and a readStatus straight after sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evdatro.kpopringtoneoffline.Audio595576.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; filename and id are added only when known, so a
		// receiver must allow for either one being absent.
		broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.FILENAME", filename);
		}

		if (id != null) {
			broadcastIntent.putExtra("com.evdatro.kpopringtoneoffline.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
