package com.ixlerel.dev9333.app1051329;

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
 * IntentService that loads, expands and saves the shared playlist one intent at a time on a worker
 * thread. CANCEL is also acted on at once from onStartCommand on the main thread. Each status
 * change is written to preferences so the static isLoadingOrExpanding/isSavingOrExpanding/isExpanding checks can read it
 * from any Context.
 */
public class Audioplayer_1607056163_94d47f7376_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD   = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE   = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.action.SAVE";

    public  static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public  static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public  static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public  static final String BROADCAST_ERROR = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.ERROR";

    /**
     * Public so other components can open the same preferences file that readStatus reads.
     */
    public  static final String STATUS_PREFS_NAME   = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager";
	private static final String STATUS_PREF_KEY     = "STATUS";
	
	public static final String EXTRA_FILENAME                      = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID                   = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                        = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS             = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID                  = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID                 = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID           = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID            = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING          = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	

    /**
     * These fields are volatile because the worker thread writes them and the main thread reads
     * them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist is shared by every instance and survives a destroyed service while
     * the process lives.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1607056163_94d47f7376_PlaylistManager() {
        super("Audioplayer_1607056163_94d47f7376_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607056163_94d47f7376_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 means no age limit. If the extra were missing, onHandleIntent would use the
        // 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Saves the playlist to disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and reports ERROR_SAVING, the
        // same as an IOException does.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the saved broadcast.
     * 
     * @param filename The filename where to playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
	 * Loads and returns a playlist from disk for the service.
	 * 
	 * @param filename The filename of the playlist to load.
	 * @param maxAgeMillis The maximum age in milliseconds to consider the 
	 * playlist valid.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistStorage();

        if (storage != null) {
            try {

                // Taken before load(), so the time the load itself takes does not count toward the
                // age.
                long now = System.currentTimeMillis();

                // Load data indirectly so we can cancel it when needed.
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
					// The load was neither cancelled nor failed.
                    final long age = now - storage.timestamp;

                    // Two conditions can mean that the playlist is too stale to load:
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// Maximum age was never set or the playlist's age is between zero 
						// and the stale age so load it.
                        playlist = storage.read(this);
                        // FRESH is set only when a playlist is built. STALE leaves the result
                        // null. A cancelled load leaves the status at LOADING.
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
						// The playlist is presumed to be too stale to load.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This catch must stay above IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast below can use it. All
		// broadcasts stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
		// The expander is cancelled in every case, even while a save is running.
		if (!PlaylistStatus.SAVING.equals(status)) {
			// Cancel the load if not saving playlist. If saving playlist then never 
			// cancel the storage.
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					// This runs on the main thread while load() may still be running on the worker
					// thread.
					storage.state = Playlist.PlaylistStorage.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
    }

    /**
     * Handles intents sent to the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist from disk.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the maximum age of the playlist in milliseconds. Data will become 
				// stale after this amount of milliseconds. This exists to prevent the 
				// loading of a saved playlist after it has gone stale. The default 
				// value is 86,400,000 milliseconds or 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails before storage is touched. The error broadcast
                // then has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
				// Check if the load was cancelled. Even if it wasn't it still 
				// might not have completed.
                if (!cancelled && (storage == null || !storage.isCancelled()) && 
                        (expander == null || !expander.isCancelled())) {
                    
                    if (playlist != null) {
                        if (playlist != null) {
                            // We're done loading. Notify interested parties that the
                            // service has a new playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before broadcasting, so receivers that
                            // call getCurrentPlaylist() see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Playlist loaded successfully.
                        return;
                    }
                    
					// Data expired or error.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // storage failed without cancelling.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;

            } else if (ACTION_EXPAND.equals(action)) {
				// Expand a specific playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // This copy keeps the expand working on one playlist even if setCurrentPlaylist
                // runs meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                playlistId = playlist.id;
                // A missing extra gives id 0, which getStringArray cannot resolve; it throws
                // Resources.NotFoundException. Callers must supply all four ids.
                final int filesResId                 = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId                = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId          = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename                = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding     = ("".equals(filename) ? false : intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                
				// Check if the expand was cancelled. Even if it wasn't it still might
				// not have completed.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files        = res.getStringArray(filesResId);
                                final String[] titles       = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes   = res.getStringArray(trackTypesResId);
                                expander.name = playlist.name;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUri = playlist.imageUri;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                
                // Cancellation wins over a built result, and the expanded playlist is then
                // discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Let the AudioService know about the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the optional save, so a later ACTION_SAVE also
                            // writes the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
				// Save a playlist that was previously loaded and expanded.
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever the static playlist holds. If it is null, the result is an
                // ERROR_SAVING broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
                
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already in
     * progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Only this line sets the flag, so it stays true for the rest of this instance's
                // life.
                cancelled = true;
                
                // Cancel everything immediately.
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        // The CANCEL intent is still queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns the action prefix for this intent service.
	 */
	public static String getActionPrefix() {
		// This prefix matches the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which
		// use a shorter prefix.
		return "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.";
	}

	/**
	 * Sets the current playlist object.
	 * 
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Do a commit here because we must have the correct status available 
        // in a future call to isSavingOrExpanding().
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// The enum name is stored so that readStatus can turn it back with valueOf.
				editor.commit();
			}
		}
    }

    /**
     * Sends the error broadcast.
     * @param filename The filename of the playlist being processed.
     * @param playlistId The unique ID of the playlist being processed.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one last set, so callers must call setStatus before this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Returns the current expanding status of the playlist manager.
	 */
    static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
        return PlaylistStatus.EXPANDING.equals(status);
    }

    /**
	 * Returns the current playlist.
	 */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/**
	 * Returns the current loading status of the playlist manager.
	 */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding, because an expand may
        // end in a save in the same intent.
        return (PlaylistStatus.LOADING.equals(status) || 
				PlaylistStatus.EXPANDING.equals(status));
    }

	/**
	 * Returns the current saving status of the playlist manager.
	 */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
        return (PlaylistStatus.SAVING.equals(status) ||
				PlaylistStatus.EXPANDING.equals(status));
    }

	/**
	 * Retrieves a status of the playlist manager from preferences.
	 */
    private static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN until a status has ever been written.
		SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			// valueOf throws IllegalArgumentException if a stored name no longer matches a
			// constant, for example after renaming one.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}

        return status;
    }
}
