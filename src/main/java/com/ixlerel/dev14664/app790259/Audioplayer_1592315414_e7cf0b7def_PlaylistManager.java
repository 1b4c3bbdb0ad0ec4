/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager. Every step passes a status to setStatus,
 * which keeps it in a volatile field and also commits it to private SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers. A loaded or expanded playlist
 * is kept in the static currentPlaylist, and later save and expand requests read it from there. A
 * cancel intent is handled on the calling thread in onStartCommand, which marks the live loader
 * and expander cancelled; onHandleIntent checks for this after loading or expanding.
 */
package com.ixlerel.dev14664.app790259;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592315414_e7cf0b7def_PlaylistManager extends IntentService {
	/**
	 * Prefix for the request actions and the broadcast actions, and returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.";

	/**
	 * Name of the SharedPreferences file written by setStatus and read by the static readStatus.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use a different prefix from ACTION_PREFIX, so senders and receivers have to use these
	 * constants rather than rebuilding the keys.
	 */
	static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * loadPlaylist compares this against the age of the loader's timestamp; createLoadIntent
	 * always sends 0.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * An expand request needs all four of these. Any one left out is read as id 0, and the expand
	 * then ends in ERROR_EXPANDING unless it was cancelled.
	 */
	static final String EXTRA_FILES_ARRAY_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_ARRAY_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not empty; that same filename extra names the file the
	 * expanded playlist is saved to.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Carries status.name() in not-loaded and error broadcasts, so receivers can tell, for
	 * example, NOT_FOUND from STALE.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Key under which setStatus stores the enum name in the PREFS_NAME file.
	 */
	static final String STATUS_PREF = "STATUS";

	/**
	 * Written on the worker thread and read by the broadcast helpers and by onDestroy; volatile so
	 * each thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled = false;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/*
	 * Keep references to the currently running
	 * loader and expander tasks, so that they
	 * can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives a single service instance. It is set by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist, and it is the input to save and expand requests.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1592315414_e7cf0b7def_PlaylistManager() {
		super("Audioplayer_1592315414_e7cf0b7def_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this from onHandleIntent, which only runs after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the loader that is writing the file, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		// Handled here rather than in onHandleIntent because queued intents run one after another.
		// A cancel queued behind a running load would only be seen after that load had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Once the service stops, onDestroy repeats the cancellation for anything still
			// pending or running.
			stopSelf();
		}

		// The cancel intent is still passed on and queued for onHandleIntent, where no branch
		// matches ACTION_CANCEL, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any check, so isLoadingOrExpanding reports true while
				// the file is being read.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// If no max. age is specified, a max. age of one day is used:
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename gives ERROR_LOADING and an error broadcast without a
				// playlist id.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

					return;
				}

				// Try to load the playlist from a file with the specified file name/extension
				// If this fails, the playlist will remain null:
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				// Loading or expanding may have been cancelled
				// while we were loading the playlist file.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// Set status etc. to cancelled...
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// By this point loadPlaylist may already have stored FRESH and passed the
					// playlist to AudioService; only the loaded broadcast and the currentPlaylist
					// update are skipped.
					broadcastError(fileName, null);

					return;
				}

				// -> Broadcast "Playlist loaded."
				if (playlist != null) {
					// broadcastLoaded also makes this playlist currentPlaylist, which later save
					// and expand requests use.
					broadcastLoaded(playlist, fileName);
				}
				else {
					// -> Broadcast "Playlist not loaded."
					broadcastNotLoaded(fileName);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist runs its own checks, so a failed precondition
				// still passes through SAVING on its way to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if it holds none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Resources res = null;
				String playlistId = null;

				// A local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
				// swap the input partway through the expand.
				final Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;

					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);

					String expandFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: with EXTRA_FILENAME "x" and EXTRA_SAVE_AFTER_EXPANDING true, the
					// playlist is saved after expanding. An empty filename turns saving off
					// whatever the flag says.
					boolean save = !"".equals(expandFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Check if we have to cancel the action before actually starting it:
					if (cancelled) {
						// Set status etc. to cancelled...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					// Try to expand the playlist with the specified parameters.
					// If this fails, the playlist will remain null:
					else if (unexpandedPlaylist != null) {
						res = getResources();
						if (res != null) {
							// A new expander is made for each request and stored in the field, so
							// a cancel from onStartCommand or onDestroy reaches the one now
							// running.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							playlistExpander.author = unexpandedPlaylist.author;
							playlistExpander.info = unexpandedPlaylist.info;
							playlistExpander.description = unexpandedPlaylist.description;
							playlistExpander.artwork = unexpandedPlaylist.artwork;
							// A resource id of 0 from a missing extra makes getStringArray
							// throw Resources.NotFoundException; the playlist then stays null.
							try {
								// expand runs synchronously on this worker thread; a cancel that
								// arrives meanwhile is caught by the isCancelled check below.
								expandedPlaylist = playlistExpander.expand(
										res.getStringArray(filesArrayResId),
										res.getStringArray(titlesArrayResId),
										res.getStringArray(descriptionsArrayResId),
										res.getStringArray(trackTypesArrayResId)
								).build();
							} catch (Resources.NotFoundException e) {
							}
						}
					}

					// Expanding may have been cancelled while it was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Set status etc. to cancelled...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the expanded playlist; it also becomes
						// currentPlaylist inside broadcastExpanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						broadcastExpanded(expandedPlaylist);

						if (save) {
							// Runs on the same worker thread right after the broadcast and moves
							// the status on through SAVING to SAVED or ERROR_SAVING, so EXPANDED
							// stays in prefs only briefly.
							savePlaylist(expandedPlaylist, expandFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist to expand, so playlistId is still null and the
					// broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
	}

	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		// Stored in the field before load starts, so a cancel from onStartCommand can mark it.
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		try {
			// The time is taken before the file is read, so a slow read does not add to the
			// computed age.
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			}

			// A max. age of 0 or less disables the age check:
			long ageMillis = currentTimeMillis - playlistLoader.timestamp;
			// Example: with maxAgeMillis at one day, a timestamp 2 hours old gives FRESH, while
			// one 25 hours old gives STALE and returns null. A negative age, from a timestamp in
			// the future, also counts as STALE.
			if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}

		} catch (FileNotFoundException e) {
			// NOT_FOUND is kept apart from other IO errors; onHandleIntent sends it in the
			// not-loaded broadcast's status extra.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// Early error!
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save reuses the playlistLoader field, which is why onDestroy checks for SAVING
		// before cancelling it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		try {
			playlistLoader.save(this, fileName);

			// We'll get here if the file has been saved successfully.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}

		// We'll get here if saving the playlist failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Each change is written synchronously with commit on the worker thread, so readStatus
		// from any context sees it as soon as it is stored.
		saveStatusToPrefs(STATUS_PREF, status);
	}

	private void saveStatusToPrefs(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. It only reads prefs, so it works without a
	 * running service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// valueOf needs an exact enum name, and setStatus writes status.name().
			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name())
			);
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		// Builds an explicit load intent for this service with the age check turned off.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592315414_e7cf0b7def_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max. age of 0 disables the age check:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastLoaded(final Playlist playlist, final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// currentPlaylist is set before the broadcast is sent, so any receiver already finds the
		// new playlist there.
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is whatever loadPlaylist left behind, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Load, save and expand failures and cancellations all share BROADCAST_ERROR, so the
		// status name is what tells them apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
