/*
 * Runs playlist work off the main thread as an IntentService that loads a stored playlist file,
 * expands the current playlist with tracks from string-array resources, and saves it, reporting
 * each outcome through local broadcasts. The in-memory playlist is kept in a static field, so the
 * factory intents, the worker thread and the static accessors all share it. Every status change
 * goes both to a volatile field and to SharedPreferences, which lets static checks such as
 * isExpanding read it without a service instance. Cancel requests are handled in onStartCommand on
 * the main thread, which flags the running storage or builder that the worker thread checks after
 * its blocking step.
 */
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
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields carry state between the two.
 */
public class Audioplayer_1607056160_9b777c1dec_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread through setStatus and read by onDestroy to decide whether a
     * running storage is a save that must not be cancelled.
     */
    private volatile PlaylistStatus status;
    /**
     * A new instance is created for each load and each save, so it always refers to the latest
     * file operation, which cancel and onDestroy can mark CANCELLED.
     */
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Created for each expand; cancel and onDestroy call cancel() on it, and the load branch also
     * checks it, so a cancelled earlier expand makes a later load report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true here, so once a cancel arrives, later load and expand intents on the
     * same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the loaded or expanded playlist outlives a single service instance; load, expand
     * and setCurrentPlaylist replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.";

    //region INTENT ACTIONS

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //endregion INTENT ACTIONS

    //region INTENT BROADCASTS

    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * LOADED carries the filename and playlist id, EXPANDED only the id, SAVED only the filename,
     * and NOT_LOADED and ERROR carry the status name from EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.ERROR";

    //endregion INTENT BROADCASTS

    // parameter names (intent extras)

    public static final String EXTRA_PREFIX = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back with valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras default to 0 when missing and go straight to
     * Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only has an effect if the expand intent also carries a non-empty filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The status survives in these preferences after the service stops, and readStatus reads it
     * from there.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * The name is given to the IntentService worker thread. UNKNOWN is kept only in memory until
     * the first setStatus persists a value.
     */
    public Audioplayer_1607056160_9b777c1dec_PlaylistManager() {
        super("Audioplayer_1607056160_9b777c1dec_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here rather than in the constructor because it needs a Context; every broadcast
        // helper relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // an unfinished load is cancelled, a save in progress is left alone
        if (status != PlaylistStatus.SAVING
                && storage != null
                && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistStorage.State.CANCELLED;
        }

        // The expander is cancelled whatever the status, unlike storage, which is spared while a
        // save is running.
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent can arrive when the system restarts the service; it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty name never reaches the storage and is reported as ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves it at LOADING if
            // the storage was cancelled.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation wins even when a playlist was read; that playlist is then dropped and
            // currentPlaylist stays unchanged.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    final Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast so receivers can fetch the playlist at once through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;

                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(bIntent);
                }
            } else {
                final Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                bIntent.putExtra(EXTRA_STATUS, status.name());
                bIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(bIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A local copy, because setCurrentPlaylist or another intent may replace the static
            // field during the expand.
            final Playlist currentPlaylistLocal = currentPlaylist;

            if (currentPlaylistLocal == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String expandedPlaylistId = currentPlaylistLocal.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, so with the flag set savePlaylist is reached and
            // reports ERROR_SAVING.
            final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            // Checked before any resources are read, so a cancel that arrived before this intent
            // skips the build entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistLocal.id);
                return;
            } else if (currentPlaylistLocal != null) {
                final Resources resources = this.getResources();

                if (resources != null) {
                    // The builder starts from the current playlist's id and name, takes its
                    // metadata fields, and appends one track per entry of the four parallel
                    // arrays.
                    expander = new Playlist.PlaylistBuilder(currentPlaylistLocal.id, currentPlaylistLocal.name);

                    if (expander != null) {
                        final String[] filesArray = resources.getStringArray(filesResId);
                        final String[] titlesArray = resources.getStringArray(titlesResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                        expander.ownerClassName = currentPlaylistLocal.ownerClassName;
                        expander.shuffleMode = currentPlaylistLocal.shuffleMode;
                        expander.path = currentPlaylistLocal.path;
                        expander.author = currentPlaylistLocal.author;
                        expander.description = currentPlaylistLocal.description;
                        expander.imageUri = currentPlaylistLocal.imageUri;
                        expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
            }

            // Catches a cancel that arrived on the main thread while addTracks or build was
            // running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistLocal.id);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Called with the expanded playlist, before currentPlaylist is replaced and before
                // the broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast, matching the load path, so receivers find the
                    // expanded playlist.
                    currentPlaylist = expandedPlaylist;

                    bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(bIntent);
                }

                if (save) {
                    // savePlaylist moves status on to SAVING and then to SAVED or ERROR_SAVING and
                    // sends its own broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // The error broadcast uses the id captured before the build, since there is no
                // expanded playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current when this intent is handled, which may be newer
            // than when the intent was sent.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel can reach work already
        // in progress; the intent still goes to super and does nothing once onHandleIntent reaches
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation of any
            // running storage or builder.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //region INTENTS

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service class.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607056160_9b777c1dec_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    //endregion INTENTS

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the file loads and is fresh. Example: with one day
     * (86,400,000 ms) allowed and a file written two hours ago, fileAge is 7,200,000, so it is
     * read and FRESH. A timestamp later than now gives a negative age, which is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistStorage();

        if (storage != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                // On cancel the status stays LOADING; the caller sees storage.isCancelled and
                // reports CANCELLED_LOADING.
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long fileAge = now - storage.timestamp;

                if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                    playlist = storage.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before currentPlaylist is replaced and
                    // before the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends SAVED or ERROR with the filename; a null playlist or a missing filename fails before
     * any storage is created.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing storage lets onDestroy see this save. The SAVING status keeps onDestroy from
        // cancelling it.
        storage = new Playlist.PlaylistStorage(playlist);

        if (storage == null) {
            return;
        }

        try {
            storage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() in saveStatus is synchronous, so the new status is in the preferences before
     * setStatus returns and is visible to readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field when the broadcast is sent, so callers must call
     * setStatus first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus even after the service
     * has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name; a missing key gives UNKNOWN.
            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607056160_9b777c1dec_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING, which savePlaylist sets, as well as for EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
}
