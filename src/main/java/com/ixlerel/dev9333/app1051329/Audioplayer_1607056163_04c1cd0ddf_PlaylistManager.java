/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Every status change is kept in a volatile field and also
 * written to a private SharedPreferences file, so the static helpers can query status from any
 * ContextWrapper without a service instance. The loaded or expanded playlist lives in a static
 * field that expand and save read, so a successful load or a call to setCurrentPlaylist must come
 * before them. Cancel is handled in onStartCommand on the main thread, which marks the current
 * storage and builder cancelled and sets a flag that onHandleIntent checks between steps.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a worker thread, so load, expand and save
 * never overlap within one instance; onStartCommand and onDestroy touch storage and expander from
 * the main thread, which is why those fields are volatile.
 */
public class Audioplayer_1607056163_04c1cd0ddf_PlaylistManager extends IntentService {
    // --- INTENT ACTIONS
    private static final String SERVICE_ACTION_PREFIX = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_04c1cd0ddf.PlaylistManager.";
    /**
     * Broadcast actions use their own sub-prefix, separate from the start-action prefix that
     * getActionPrefix exposes.
     */
    private static final String SERVICE_BROADCAST_PREFIX = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_04c1cd0ddf.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = SERVICE_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = SERVICE_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = SERVICE_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = SERVICE_ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * When this extra is absent, onHandleIntent falls back to one day; a value of zero or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = SERVICE_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = SERVICE_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = SERVICE_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = SERVICE_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = SERVICE_BROADCAST_PREFIX + "ERROR";

    // --- vars
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never reset, so after one cancel, every later load or expand
     * in the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each load and save; the main thread may mark it cancelled while the worker
     * thread is still using it.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder expander;

    private static final String PERSISTED_STATE_FILENAME = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_04c1cd0ddf.PlaylistManager";
    private static final String PERSISTED_STATE_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1607056163_04c1cd0ddf_PlaylistManager() {
        super("Audioplayer_1607056163_04c1cd0ddf_PlaylistManager");
    }

    public static String getActionPrefix() {
        return SERVICE_ACTION_PREFIX;
    }

    /**
     * A max age of 0 skips the staleness check in loadPlaylist; without this extra the one-day
     * default would apply.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1607056163_04c1cd0ddf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); /* no expiry */
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so its storage is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            // storage is the last object created by either load or save, so this check only
            // cancels a load that is still pending or running.
            if (storage != null && (storage.isPending() || storage.isRunning()))
                storage.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------

    private void broadcastError(String filename, String playlistId) {
        // The current status name travels with every error, so receivers can tell which step
        // failed; the filename and id are added only when known.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // maxAge <= 0ms means no expiry

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null unless the file loads without cancel or failure and is fresh enough.
        // Example: maxAge 86,400,000 (a day) and a timestamp 25 hours old give an age of
        // 90,000,000, which is above maxAge, so the status becomes STALE and null is returned.
        Playlist playlist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage == null)
            return playlist;
        try {
            // The time is taken before the load, so the time spent loading does not count toward
            // the age.
            long nowMillis = System.currentTimeMillis();
            storage.load(this, filename);
            // On cancellation the status is left as LOADING, and onHandleIntent turns it into
            // CANCELLED_LOADING.
            if (storage.isCancelled() || storage.hasFailed()) {
                // let the caller handle cancellation
                if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long age = nowMillis - storage.timestamp;
                // A negative age means a timestamp in the future, and that is treated as stale as
                // well.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, but currentPlaylist is set only later, in
                    // onHandleIntent, after the cancellation check.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING, and the error broadcast then carries that filename, possibly null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this storage uncancelled.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The early return keeps the success path away from the error status and
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PERSISTED_STATE_FILENAME,
                MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in any component sees the new value
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and its persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PERSISTED_STATE_STATUS, status);
    }

    /**
     * These helpers read the persisted value rather than the field, so they work without a running
     * service.
     */
    static boolean isExpanding(android.content.ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The result is UNKNOWN when no status was ever stored; valueOf expects a name written by
     * saveStatus, and any other string would throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(android.content.ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctxWrapper.getSharedPreferences(PERSISTED_STATE_FILENAME,
                MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PERSISTED_STATE_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PERSISTED_STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that later expand and save intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only to intents built without createLoadIntent, since
            // that method always sets 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load because a cancel can arrive on the main thread while
                // loading; an expander left cancelled by an earlier expand also makes this load
                // report cancellation.
                if (cancelled
                        || (storage != null && storage.isCancelled() || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist already sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                    // storage reported failure.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                // A null or empty filename is reported as a load error and nothing is read.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist expanded = null;
            if (playlist != null) {
                // Kept so the error broadcasts below can name the playlist that was being
                // expanded.
                final String oldPlaylistId = playlist.id;

                // Each resource id defaults to 0 when its extra is missing; the four arrays are
                // passed to addTracks in files, titles, descriptions, types order.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then rejects it, giving ERROR_SAVING after EXPANDED.
                boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a cancel or onDestroy can reach the
                            // builder while it works.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                // The builder starts from the current playlist's tracks, and the
                                // resource arrays are added to them.
                                expander.tracks = playlist.tracks;
                                expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation wins over a result that was already built, so a cancelled expansion
                // never replaces currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs within the same intent, moving the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                // Reached when no load has succeeded and setCurrentPlaylist was never called, so
                // no playlist id is available.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; while it holds, onDestroy leaves the storage
            // untouched.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, so cancel takes effect
        // at once instead of waiting behind queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistStorage.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where
        // that action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
