/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a status in a field and in
 * shared preferences, so static helpers can check progress from any ContextWrapper without a
 * service instance. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests read; an expansion can go straight on to a save. Cancel intents are
 * handled in onStartCommand, before queuing: it sets a flag, cancels the active storage and
 * builder, and stops the service.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 */
public class Audioplayer_1607056163_8601e7f628_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance. It is replaced only after a successful load or
	 * expansion, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy, which run
	 * on the main thread, read it and cancel it.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the value persisted under PREF_STATUS. Broadcasts read this field rather than
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Once set it stays true for this instance, so every later load or expand it handles reports
	 * cancellation. Saves ignore it.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1607056163_8601e7f628_PlaylistManager() {
		super("Audioplayer_1607056163_8601e7f628_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any age is
	 * read. Intents without this extra default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607056163_8601e7f628_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load. Each outcome except a cancel
	 * without failure sets its own status, which the caller then broadcasts. Example: with maxAge
	 * 86,400,000 and a file saved 90,000,000 ms earlier, diff exceeds maxAge, so the status is
	 * STALE and nothing is read. A timestamp in the future gives a negative diff and is also
	 * stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before the load, so load duration does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
					long diff = now - storage.timestamp;
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Forms every action and broadcast name. Extras use the separate EXTRA_PREFIX string.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is used when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l;

	private static final String PREFS_NAME = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast. A successful write returns early so that tail is not
	 * reached.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the value in one step, so static readers in other components
	 * see the change at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * commit writes synchronously, blocking the calling thread (the worker, for handler calls)
	 * until the value is stored.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * This helper and the ones below read the persisted status, so any component can ask without
	 * binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * If the key is absent the result is UNKNOWN. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A storage that is saving is not cancelled here, so a write in progress is not flagged as
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistStorage.State.CANCELLED;

		// The expander is cancelled whatever the status, unlike the storage above.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load path: the status goes to LOADING first, and a null or empty filename fails at
			// once with ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A load is reported only if nothing was cancelled. Cancellation from the
					// flag, the storage or the expander becomes CANCELLED_LOADING.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A non-null playlist is announced with its id. Null means STALE,
						// NOT_FOUND or ERROR_LOADING, and that status is sent with
						// PLAYLIST_NOT_LOADED.
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast so receivers calling getCurrentPlaylist
								// get the new playlist.
								setCurrentPlaylist(playlist);
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand path: it needs a current playlist, otherwise it reports ERROR_EXPANDING
				// with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					final String id = oldPlaylist.id;
					// A missing extra yields id 0, which getStringArray cannot resolve, so it
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the follow-up save. A null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the old id and name and copies the author,
							// description and image, so only the tracks differ after expansion.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.name = oldPlaylist.name;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.imageUri = oldPlaylist.imageUri;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after the build, so a cancel that arrives during addTracks or build
					// turns even a built playlist into CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Order: notify AudioService, replace the current playlist, broadcast
							// PLAYLIST_EXPANDED, then optionally save that same playlist.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(newPlaylist);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(localIntent);
							}

							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect while the worker
	 * is still busy. The cancel intent is still queued through super, and onHandleIntent ignores
	 * it. stopSelf asks the service to stop, and onDestroy then cancels again any storage or
	 * builder still pending or running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel running load and expansion tasks
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
