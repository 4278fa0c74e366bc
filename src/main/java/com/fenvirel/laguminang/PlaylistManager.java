/*
 * Runs three playlist jobs: LOAD reads a stored playlist and checks its age, EXPAND rebuilds the
 * current playlist from four string-array resources and may save it, and SAVE writes the current
 * playlist. A finished playlist is stored in the static currentPlaylist, handed to AudioService
 * and announced by broadcast. CANCEL is handled in onStartCommand, which sets flags that the
 * worker checks between tracks.
 */
package com.fenvirel.laguminang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist one intent at a time on its
 * worker thread. Results go out as local broadcasts, and the status is also persisted to shared
 * preferences so other components can query it through the static helpers without binding.
 */
public class PlaylistManager extends IntentService {

	// Service actions
	public static final String ACTION_PREFIX = "com.fenvirel.laguminang.Audioplayer_1587412067_2ea3b720b0.PlaylistManager.";
	/**
	 * All actions and broadcasts start with ACTION_PREFIX, which getActionPrefix also returns, so
	 * a receiver can recognise every one of them.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent extras
	public static final String EXTRA_FILENAME = "com.fenvirel.laguminang.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvirel.laguminang.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * In milliseconds. createLoadIntent sends 0, which means no limit; a missing extra means one
	 * day.
	 */
	public static final String EXTRA_MAX_AGE = "com.fenvirel.laguminang.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each of the four holds a string-array resource id. The arrays are read in parallel, one
	 * track for each entry of the files array.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.fenvirel.laguminang.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvirel.laguminang.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCS_RES_ID = "com.fenvirel.laguminang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvirel.laguminang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvirel.laguminang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.fenvirel.laguminang.PlaylistManager.extra.STATUS";

	// Broadcasted actions
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist; the STATUS extra says why.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Used for every failure and every cancel; the STATUS extra tells them apart.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Replaced by each EXPAND and kept afterwards; onStartCommand and onDestroy cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written to preferences. The broadcasts read this field, not the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset on this instance, so any LOAD or EXPAND the instance still handles after a
	 * CANCEL counts as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service, to be passed to startService.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a stored playlist of any age, because loadPlaylist treats maxAge
		// <= 0 as no limit.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The preferences file name must match
	 * writeStatusPref.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Any ContextWrapper works because the preferences belong to the app, not to one
		// component.
		SharedPreferences prefs = cw.getSharedPreferences("com.fenvirel.laguminang.Audioplayer_1587412067_2ea3b720b0.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS") == true) {
			// A stored name must be one of the PlaylistStatus constants, because valueOf accepts
			// only those names.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each helper reads the preferences again, so it reflects the last status written, even after
	 * the service instance is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = readStatus(cw);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = readStatus(cw);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that EXPAND and SAVE work on; LOAD and EXPAND also replace it on
		// success.
		currentPlaylist = playlist;
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		// Uses the same preferences name as readStatus and the same key it reads.
		SharedPreferences prefs = getSharedPreferences("com.fenvirel.laguminang.Audioplayer_1587412067_2ea3b720b0.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call straight after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null when the playlist is not found, is stale, is cancelled or fails to read. Each
	 * case sets its own status, except cancellation, which leaves LOADING for the caller to
	 * resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field rather than a local, so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistStore();

		if (loader != null) {
			try {
				// Taken before load() so the time spent reading does not count toward the age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);

				// After a cancel, no status is set here and null is returned.
				if (loader.isCancelled() == false && loader.state != Playlist.PlaylistStore.State.NOT_FOUND) {
					long diff = timestamp - loader.timestamp;

					// Example: maxAge 86400000 with a file stamped 25 h earlier gives diff
					// 90000000, which is STALE. A timestamp in the future gives a negative diff,
					// which is also STALE unless maxAge <= 0.
					if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
						playlist = new Playlist(loader, this);
						// FRESH is set before AudioService gets the playlist and before the caller
						// sends its broadcast.
						setStatus(PlaylistStatus.FRESH);

						// AudioService keeps the playlist even if a cancel arrives after this
						// point and the caller then reports CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.state == Playlist.PlaylistStore.State.NOT_FOUND) {
					setStatus(PlaylistStatus.NOT_FOUND);
				}

			} catch (FileNotFoundException error) {
				// Also covers a file removed between the exists check and the open, which
				// FileInputStream reports the same way.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException error) {
				error.printStackTrace();
				// Covers truncated or malformed files, such as an EOFException in the middle of a
				// track.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void setStatus(PlaylistStatus value) {
		// Every status change in this class goes through here, which keeps the field and the
		// preferences in step.
		status = value;
		writeStatusPref("STATUS", status);
	}

	/**
	 * A null or empty filename and an IOException both end as ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = false;

		// Example: a filename of null or the empty string, or no playlist at all, skips the write
		// and goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			// The store wraps the playlist itself, so save writes whatever tracks it holds at that
			// moment.
			loader = new Playlist.PlaylistStore(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is written first, so a receiver that calls readStatus sees it.
					broadcastSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}

			} else {
				return;
			}

		} else {
			failed = true;
		}

		if (failed == true) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// With a null filename the broadcast carries no FILENAME extra.
			broadcastError(filename, null);
		}
	}

	// -----------------------------------------------------------------
	// Override IntentService methods
	// -----------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once per instance; every broadcast in this class is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here, on the main thread, because intents queued for onHandleIntent
		// run only after the current one finishes. The intent is still passed to super below, and
		// the handler ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) == true) {
			// onHandleIntent reads this flag after a load and before an expansion starts.
			cancelled = true;

			// Cancel any operation and stop the service
			if (loader != null) {
				// Stops a running load between tracks. save never reads the state, so a running
				// save continues to its end.
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Asks the service to stop; onDestroy then repeats the cancellation checks.
			stopSelf();
		}

		// Queues the intent for onHandleIntent()
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel any running operation; the current Playlist is kept

		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == Playlist.PlaylistStore.State.LOADING
						|| loader.state == Playlist.PlaylistStore.State.SAVING)) {
			// Only load reads this flag, between tracks, so a store that is saving is not
			// interrupted.
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}

		if (expander != null && (expander.state == Playlist.PlaylistExpander.State.RUNNING
				|| expander.state == Playlist.PlaylistExpander.State.WAITING)) {
			// WAITING is included so that an expander created but not yet building returns null
			// from build.
			expander.cancel();
		}

		// Called last; IntentService stops its worker looper here.
		super.onDestroy();
	}

	// Runs on the IntentService's worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action) == true) {
			// Written first, so isLoadingOrExpanding is true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day. createLoadIntent always sends 0, which means no
			// limit.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			// A local that marks this request as cancelled; it is separate from the field of the
			// same name.
			boolean cancelled = false;

			// Make sure that we have a valid filename
			if (filename != null && "".equals(filename) == false) {
				Playlist playlist = loadPlaylist(filename, maxAge);

				// A cancel from any source turns the result into CANCELLED_LOADING instead of a
				// loaded or not-loaded broadcast.
				if (this.cancelled == false
						&& (loader == null || loader.isCancelled() == false)
						&& (expander == null || expander.isCancelled() == false)) {

					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);

					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as NOT_FOUND or STALE.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Returns here after both the loaded and the not-loaded broadcast, skipping
					// the error handling below.
					return;
				}

				// A non-empty filename reaches this line only when a cancel was seen.
				cancelled = true;
			}

			// Only reached with an empty or null filename (ERROR_LOADING) or after a cancel.
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// Carries CANCELLED_LOADING in STATUS, along with the filename.
				broadcastError(filename, null);

			} else {
				// A null or empty filename ends here without touching the file system.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if (ACTION_EXPAND.equals(action) == true) {
			// Written even when there is no current playlist; ERROR_EXPANDING then replaces it.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist modified = null;
			// Read once into a local, so a setCurrentPlaylist call from another thread cannot
			// change the source in the middle of the expansion.
			Playlist original = currentPlaylist;

			if (original != null) {
				String id = original.id;
				// 0 is never a valid resource id, so all four array extras must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveExpanded = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this check. savePlaylist then rejects it, and the run
				// ends as ERROR_SAVING after the expansion succeeds.
				if ("".equals(filename) == false) {
					saveExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// This is the field set by CANCEL, so a cancel that is already recorded stops the
				// job before any resource is read.
				if (cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);

				} else {
					Resources res = this.getResources();

					if (res != null) {
						// Stored in the field before building so a cancel arriving through
						// onStartCommand can reach it.
						expander = new Playlist.PlaylistExpander(original.id, original.path);

						if (expander != null) {
							String[] filesList = res.getStringArray(filesResId);
							String[] titlesList = res.getStringArray(titlesResId);
							String[] descsList = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copy old playlist properties to the expander
							expander.name = original.name;
							expander.cover = original.cover;
							expander.description = original.description;
							expander.thumbnail = original.thumbnail;

							// build returns null if a cancel arrives during its loop, and the
							// check below then reports a cancel.
							modified = expander.setResources(filesList, titlesList, descsList, trackTypes).build();
						}
					}
				}

				// Checked before modified, so a cancel during build is reported as a cancel, not
				// as a failed expansion.
				if (expander != null && expander.isCancelled() == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);

				} else if (modified != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(modified);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers read the expanded playlist,
					// the one AudioService above is given.
					currentPlaylist = modified;

					broadcast.putExtra(EXTRA_PLAYLIST_ID, modified.id);
					broadcastManager.sendBroadcast(broadcast);

					if (saveExpanded == true) {
						// Runs after EXPANDED is set, so the final status becomes SAVED or
						// ERROR_SAVING.
						savePlaylist(modified, filename);
					}

				} else {
					// Reached when the resources are null, or when build returned null without a
					// cancel.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}

			} else {
				// There is nothing to expand until a LOAD or setCurrentPlaylist has set the
				// current playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action) == true) {
			// SAVING is written here and again inside savePlaylist when its input is valid. A null
			// current playlist ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			// Save the current playlist
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action) == true) {
			// Handled in onStartCommand()
		}
	}

	/**
	 * Carries only the filename, not the playlist id.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status is read at send time, so callers must set it before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Every error uses this one action. STATUS always tells the cases apart, and the filename
		// and id extras are left out when they are null.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}
