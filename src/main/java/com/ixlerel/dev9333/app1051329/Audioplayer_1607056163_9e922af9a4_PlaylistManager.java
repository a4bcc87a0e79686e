/*
 * Runs playlist requests that callers build as intents (createLoadIntent for loads), with
 * onHandleIntent choosing the load, expand or save path by action. Load, expand and save each
 * write a status before doing any work, and write a final status before broadcasting, because
 * broadcasts copy the current status. The static currentPlaylist links the paths: load and expand
 * replace it, while expand and save read it. A cancel is handled at once on the main thread in
 * onStartCommand, through volatile fields that the worker thread checks. AudioService is told
 * about a fresh load and about a finished expansion.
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
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Each step's status is stored in SharedPreferences so isLoadingOrExpanding, isExpanding and
 * isSavingOrExpanding can read it without the service, and results go out as local broadcasts.
 */
public class Audioplayer_1607056163_9e922af9a4_PlaylistManager  extends IntentService {

    private static final String PACKAGE_ID = "com.ixlerel.dev9333.app1051329";
    /**
     * Every ACTION_ and BROADCAST_ name is built on this prefix, which getActionPrefix exposes so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX = PACKAGE_ID +".Audioplayer_1607056163_9e922af9a4.PlaylistManager.";

    /**
     * Name of the private preferences file; the only key written to it is KEY_STATUS, and
     * readStatus and saveStatus must both use this name.
     */
    private static final String PREFS_ID = PACKAGE_ID +".Audioplayer_1607056163_9e922af9a4.PlaylistManager";

    /**
     * onHandleIntent handles these in queue order; ACTION_CANCEL also takes effect earlier, in
     * onStartCommand.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT. LOADED carries
     * the filename and playlist id, NOT_LOADED the filename and status, EXPANDED the id, SAVED the
     * filename, and ERROR the status plus whichever of filename and id are known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The filename of the playlist. Used for ACTION_EXPAND, ACTION_LOAD and ACTION_SAVE.
     */
    public static final String EXTRA_FILENAME = PACKAGE_ID + ".PlaylistManager.extra.FILENAME";

    /**
     * Set on LOADED and EXPANDED broadcasts, and on ERROR broadcasts from the expand path once the
     * source id is known.
     */
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_ID + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used only for loads. A value of zero or less turns the age check off, which createLoadIntent
     * relies on; if the extra is absent, the limit is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE_ID + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Used for:
    //  - the status broadcast receivers
    //  - reporting errors
    public static final String EXTRA_STATUS = PACKAGE_ID + ".PlaylistManager.extra.STATUS";

    // Used for ACTION_EXPAND:
    public static final String EXTRA_FILES_RES_ID = PACKAGE_ID + ".PlaylistManager.extra.FILES_RES_ID";
    /**
     * Like EXTRA_FILES_RES_ID, this and the next two hold string-array resource ids; a missing
     * extra reads as 0.
     */
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_ID + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_ID + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_ID + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the save then goes to that
     * filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE_ID + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives service instances; other classes reach it through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    // Written once from Service.onCreate() and then not changed.
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it,
     * and onDestroy checks it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel. Each keeps the latest storage or builder even after its
     * step has finished.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL and never reset, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status rather than the field, so it works from a static context; a
     * status left at LOADING or EXPANDING is still reported until a later setStatus replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later expand and save requests start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return (curStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * An absent key or null preferences object gives UNKNOWN; otherwise the stored enum name is
     * turned back into a status with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                context.getSharedPreferences(
                        PREFS_ID,
                        Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(
                    sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist of any age, unlike an intent
     * without the extra, which gets the one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1607056163_9e922af9a4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1607056163_9e922af9a4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads only the header first and reads the full playlist only if the header timestamp is
     * recent enough. With a limit of 86400000 ms, a header written 90000000 ms ago gives STALE and
     * null. A timestamp in the future also gives STALE unless the limit is 0 or less. If the
     * reader fails on the header without throwing, the status is ERROR_LOADING and null is
     * returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before loading so that a cancel arriving on the main thread can
        // mark it CANCELLED mid-load.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // Taken before the load, so time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                // A cancelled load that has not failed sets no status here and returns null,
                // leaving LOADING for onHandleIntent to turn into CANCELLED_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMillisecs = now - storage.timestamp;
                    if (maxAgeMillisecs <= 0L
                            || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {

                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for a cancel, stores the playlist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND, STALE and ERROR_LOADING reach callers as EXTRA_STATUS on the
                // NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects a missing playlist or filename before any storage is made; ERROR_SAVING is set
        // first because broadcastError copies the current status.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING also stops onDestroy from cancelling this storage while the write runs.
        setStatus(PlaylistStatus.SAVING);
        boolean ok = false;
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage != null) {
            try {
                // ok stays false if write throws, so any IOException ends in ERROR_SAVING and an
                // error broadcast.
                storage.write(this, filename);
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (ok) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes both to the volatile field and to preferences, so the instance and
     * the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    public Audioplayer_1607056163_9e922af9a4_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1607056163_9e922af9a4_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, pending or running storage work is marked CANCELLED as the
        // service goes away.
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isPending() || storage.isRunning()) ) {
            storage.state =
                    Playlist.PlaylistStorage.State.CANCELLED;
        }

        // The builder is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Written before the extras are read, so isLoadingOrExpanding is true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // For example, an intent from createLoadIntent gives 0, so any age is accepted, while
            // an intent without the extra gives 86400000.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename ==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                // A cancel seen through the flag, the storage or the expander gives
                // CANCELLED_LOADING even if a playlist was read. currentPlaylist is then left
                // unchanged.
                if (!cancelled && (storage == null || !storage.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;

                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expanded = null;
            // Read once, so a setCurrentPlaylist call during the build does not change the source
            // halfway through.
            final Playlist initialPlaylist = currentPlaylist;
            String originalId = null;
            boolean saveAfterExpanding = false;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // With nothing to expand, the error carries neither a filename nor an id.
            if (initialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            originalId = initialPlaylist.id;

            // Only an empty filename turns saving off here; a null filename keeps the extra, and
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // A cancel from any earlier point in this instance's life ends this request before any
            // resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalId);
                return;
            } else if (initialPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The result keeps the source's id and name, and the four fields below are
                    // copied too, with tracks taken from the resource arrays.
                    expander = new Playlist.PlaylistBuilder(
                            initialPlaylist.id, initialPlaylist.name);
                    if (expander != null) {
                        // The four arrays go to addTracks in this order; their lengths are not
                        // compared here.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.description = initialPlaylist.description;
                        expander.author = initialPlaylist.author;
                        expander.imageUri = initialPlaylist.imageUri;
                        expander.link = initialPlaylist.link;

                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during the build takes precedence over a built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before currentPlaylist changes and before the broadcast
                // goes out.
                AudioService.onPlaylistExpanded(expanded);

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = expanded;

                if (expanded != null) {
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(i);
                }

                // The save runs inside the same request, so its SAVED or error broadcast follows
                // the EXPANDED one.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves the current playlist as it stands when this request reaches the front of the
            // queue, not when the intent was sent.
            final Playlist playlistToSave = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel reaches work already
        // running on the worker thread instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then repeats the cancels; the
                // cancel intent is still passed to super, which queues it like any other, and
                // onHandleIntent has no work for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callers set the error status first, because it is copied from the field; the filename and id
     * are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * commit writes synchronously, so a readStatus call right after sees the new value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sp =
                getSharedPreferences(
                        PREFS_ID,
                        Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
