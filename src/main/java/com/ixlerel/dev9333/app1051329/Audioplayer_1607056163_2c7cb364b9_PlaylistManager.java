/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as an in-process LocalBroadcastManager broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static is…-query methods can check progress from other components without binding. A load sets
 * the static current playlist, an expand reads and replaces it, and a save writes it out, so an
 * expand needs a prior load or setCurrentPlaylist. A cancel intent is acted on in onStartCommand
 * on the main thread, where it flags the storage and expander that the worker thread may be busy
 * with.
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

public class Audioplayer_1607056163_2c7cb364b9_PlaylistManager extends IntentService
{
    private static final String PLAYLIST_MANAGER = "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager";

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can build or match these names.
     */
    private static final String ACTION_PREFIX = PLAYLIST_MANAGER + '.';

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX+"broadcast.ERROR";

    /**
     * Extras use their own prefix, which is not the same string as PLAYLIST_MANAGER, so extras
     * keys never collide with action names.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev9333.app1051329.PlaylistManager";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is kept in a private preferences file named after the manager, under KEY_STATUS, so
     * it can be read after this service instance is gone.
     */
    private static final String PREF_NAME = PLAYLIST_MANAGER;

    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic before widening. It is
     * the load age limit only when a load intent has no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError also reports this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance and is shared by the static accessors
     * and every handled intent.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by onStartCommand on the main thread and read by the worker between steps. Nothing in
     * this class resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save on the worker thread and read by the main thread to mark it
     * cancelled, hence volatile.
     */
    private volatile Playlist.PlaylistStorage storage;

    private volatile Playlist.PlaylistBuilder expander;

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains(KEY_STATUS))
            {
                // valueOf throws on a name that is not a constant. saveStatus only ever stores
                // name() values, so stored strings round-trip.
                status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * IntentService uses the given name for its worker thread.
     */
    public Audioplayer_1607056163_2c7cb364b9_PlaylistManager()
    {
        super(Audioplayer_1607056163_2c7cb364b9_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audioplayer_1607056163_2c7cb364b9_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so playlists loaded
        // through this intent are never reported STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The storage is left alone while saving, so a save in progress is not marked cancelled;
        // the expander is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (storage != null)
            {
                // Only storage that is still pending or running is marked cancelled, so a finished
                // load is not reclassified.
                if (storage.isPending() || storage.isRunning())
                {
                    storage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL intent reaches here after onStartCommand has already flagged cancellation. It
        // falls to the final branch and does nothing more.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                {
                    // setup

                    setStatus(PlaylistStatus.LOADING);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // When the extra is absent the limit is one day. createLoadIntent always
                    // supplies 0.
                    final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                    if (filename == null || "".equals(filename))
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Checks the manager flag and both workers, including an expander left over
                    // from an earlier expand, so a cancel arriving at any point ends the load as
                    // CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set inside loadPlaylist.
                    if (playlist == null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    if (playlist != null)
                    {
                        // broadcast playlist loaded

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            }
            if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // mark the playlist as being expanded

                setStatus(PlaylistStatus.EXPANDING);

                // get the current playlist

                Playlist playlist = getCurrentPlaylist();

                // Expanding works only on a playlist already loaded or set. Otherwise the error
                // broadcast carries neither filename nor id.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                // extract data from intent

                String playlistId = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                }

                int filesResId = 0;
                // All four array IDs are required. A missing extra leaves 0, and
                // Resources.getStringArray throws NotFoundException for an ID that does not exist.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId = 0;
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId = 0;
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = 0;
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = null;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = true;
                // An empty filename always suppresses saving. A null filename still reads the
                // flag; if that flag is true, savePlaylist rejects the null name with ERROR_SAVING
                // and an error broadcast.
                if ("".equals(filename))
                {
                    saveAfterExpanding = false;
                }
                else
                {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // expand the playlist here

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    // no-further-processing
                    return;
                }
                else
                if (playlist != null)
                {
                    // get resources

                    final Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // set up the expander

                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            // parse the resources

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // copy the playlist details to the expander

                            expander.description = playlist.description;
                            expander.path = playlist.path;
                            expander.source = playlist.source;
                            expander.tags = playlist.tags;

                            // The builder starts from the loaded id and name, plus the copied
                            // description, path, source and tags, and adds the tracks from
                            // resources, so the expanded playlist keeps the loaded identity.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // The builder can be cancelled from the main thread while addTracks runs, so this
                // is checked after building, even when a playlist was produced.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    // Null here means getResources returned null, so nothing was built, and the
                    // expand is reported as ERROR_EXPANDING.
                    if (expandedPlaylist != null)
                    {
                        // update status as EXPANDED
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast playlist expanded
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is notified before this line replaces the shared
                            // current playlist. Receivers of the broadcast then see the expanded
                            // version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // if save flag is set, save after expanding
                        if (saveAfterExpanding)
                        {
                            // Saving runs on the same worker thread straight after the broadcast,
                            // moving the status from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                return;
            }
            if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // SAVING is stored first, so onDestroy will not cancel the storage during the save.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at dequeue time. With no current playlist, the result
                // is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action))
            {
                return;
            }
        }
    }

    /**
     * The field and the stored preference are always updated together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the static status queries see the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Loads the named playlist, unless it is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
    {
        PlaylistStatus status;
        Playlist playlist = null;

        storage = new Playlist.PlaylistStorage();
        if (storage == null)
        {
            return null;
        }
        try
        {
            // The time is taken before the load, so the time spent loading is not counted in the
            // file age.
            final long timeNow = System.currentTimeMillis();
            storage.load(this, filename);
            // Returns null. A failed load is ERROR_LOADING; the caller then checks for cancellation.
            if (storage.isCancelled() || storage.hasFailed())
            {
                if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
                final long fileAgeInMilliseconds = timeNow - storage.timestamp; // in ms
                // Age is checked only when the limit is positive, and a timestamp in the future
                // also counts as stale. For example, with a limit of 86,400,000 and a file written
                // 90,000,000 ms ago, the result is STALE and null.
                if (maxAgeInMilliseconds > 0 && (fileAgeInMilliseconds < 0 || fileAgeInMilliseconds > maxAgeInMilliseconds))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The playlist is read only after the age check passes. AudioService gets it
                // before the manager broadcasts.
                playlist = storage.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file gets NOT_FOUND rather than ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        PlaylistStatus status = PlaylistStatus.SAVING;
        // A null playlist, null filename or empty filename skips the write and ends as
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(status);

            // Replaces the field, so a later cancel or onDestroy acts on this save's storage.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null)
            {
                return;
            }
            try
            {
                // On success the status becomes SAVED before the saved broadcast. On IOException
                // the code falls through to the shared error path.
                storage.write(this, filename);
                status = PlaylistStatus.SAVED;
                setStatus(status);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_SAVING;
            }
        }
        else
        {
            status = PlaylistStatus.ERROR_SAVING;
        }
        // The status is set before broadcastError because the broadcast reports the field's
        // current value.
        setStatus(status);
        broadcastError(filename, null);
    }

    /**
     * IntentService calls this on the main thread for every start, before queueing, so
     * cancellation can reach work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (storage != null)
                {
                    storage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The service is stopped, which leads to onDestroy. The cancel intent is still
                // passed to the superclass and queued like any other.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first for the
     * broadcast to name the failure. The filename and id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the filename. The status is already stored as SAVED.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
