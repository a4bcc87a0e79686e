/*
 * Runs playlist requests (LOAD, EXPAND, SAVE) one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. CANCEL is caught earlier in onStartCommand on the
 * main thread, where it sets volatile fields that the worker checks. Each status change is stored
 * both in a field and in private shared preferences, so the static query methods can read it from
 * any context without a service instance. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so one of them needs an earlier successful LOAD,
 * EXPAND or setCurrentPlaylist.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1607056163_f53aa6fe09_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
     * shown resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
	/**
	 * The builder of the running EXPAND, kept in a field so that CANCEL and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The load or save of the current request; loadPlaylist and savePlaylist each replace it, and
	 * CANCEL and onDestroy mark it cancelled.
	 */
	private volatile Playlist.PlaylistStorage storage;
    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts send its name, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Shared by every service instance and by getCurrentPlaylist callers; replaced only by a
     * successful LOAD, a successful EXPAND or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

	public Audioplayer_1607056163_f53aa6fe09_PlaylistManager() {
		super("Audioplayer_1607056163_f53aa6fe09_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0, so loadPlaylist skips the age check; a
	 * LOAD intent without that extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.action.LOAD", 
		                           null /* data */,
		                           context,
		                           Audioplayer_1607056163_f53aa6fe09_PlaylistManager.class);
		        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", fileName);
		        // max age millis 0 => no check
		        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

    /**
     * Returns null when the file is stale, missing or unreadable, or when the storage already
     * reports failed or cancelled. The status is set for each case except a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist loadedPlaylist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage == null)
            return loadedPlaylist;

        try {
        	// Age is measured from just before the load. Example: with maxAgeMillis 86,400,000 and
        	// a timestamp two days old, age is 172,800,000, which is over the limit, so the status
        	// becomes STALE and null is returned.
        	long currentTimeMillis = System.currentTimeMillis();
            
            storage.load(this, fileName);
            
            if (!storage.hasFailed() && !storage.isCancelled()) {
            	long age = currentTimeMillis - storage.timestamp;
                // A negative age means a timestamp in the future, which also counts as stale; a
                // maxAgeMillis of 0 or less skips the check entirely.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Only fresh data is read; AudioService is told before onHandleIntent sends
                    // its PLAYLIST_LOADED broadcast.
                    loadedPlaylist = storage.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
            else if (storage.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return loadedPlaylist;
    }

	/**
	 * Every action and broadcast string in this class starts with this prefix, followed by
	 * "action." or "broadcast." and the name.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.";
	}

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607056163_f53aa6fe09_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist or file name ends in ERROR_SAVING; the error broadcast leaves out the
        // file name extra when it is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            // While SAVING, onDestroy leaves the storage alone, so a write in progress is not
            // marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null)
                return;
            
            try {
                storage.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference always get the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
				intent.setAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", fileName);
		        broadcastManager.sendBroadcast(intent);
	}

    /**
     * Stores the status in the shared preferences, where it can be read
     * with {@link #readStatus(ContextWrapper)}.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = 
                getSharedPreferences("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager", MODE_PRIVATE);
        if (preferences == null)
            return;
        
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;
            
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so a readStatus that runs after this
        // returns sees the new value.
        editor.commit();
    }

    /**
     * Callers set the failure status first, because the broadcast carries the current status name;
     * the file name and id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
               intent.setAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.broadcast.ERROR");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the other status queries read the preference, not the field, so they work from any
     * ContextWrapper while the service runs or after it has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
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
     * Gives UNKNOWN when no status has been stored yet; stored values come only from saveStatus,
     * which writes status.name(), so valueOf maps them back to constants.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = 
                context.getSharedPreferences("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager", MODE_PRIVATE);
        
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }

	@Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before it hands any intent to onHandleIntent, so the
        // manager exists before the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
	    // A save in progress is not cancelled, so the file write can finish; a pending or running
	    // load is marked cancelled, and so is an expansion.
	    if (status != PlaylistStatus.SAVING && 
	            storage != null && (storage.isPending() || storage.isRunning())) {
	        storage.state = Playlist.PlaylistStorage.State.CANCELLED;
	    }
	    
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles cancel requests right away, as onHandleIntent() only runs
	 * after the requests queued before have been handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent would only reach it after every earlier
        // request; the intent is still passed to super, which queues it for the empty CANCEL
        // branch below.
        if (intent != null) {
            String action = intent.getAction();
            
            if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels whatever storage or expander is
                // still pending or running.
                stopSelf();
            }
        }
        
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.action.LOAD".equals(action)) {
			    
			    // Set before validating, so isLoadingOrExpanding reports true as soon as the load is picked
			    // up.
			    setStatus(PlaylistStatus.LOADING);
			    
				final String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is
				// missing. A value of 0 disables the check.
				final long maxAgeMillis =
				        intent.getLongExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				                DateUtils.DAY_IN_MILLIS);
                
				Playlist playlist = null;
				    
			    // An empty or missing name returns early with ERROR_LOADING, so the cancellation
			    // check below is never reached.
			    if (fileName == null || "".equals(fileName)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(fileName, null);
			        return;
			    }
			    else {
	                playlist = loadPlaylist(fileName, maxAgeMillis);
			    }

                // Cancellation wins over a loaded playlist, and the result is then not stored in
                // currentPlaylist.
                if (this.cancelled || 
                        (storage != null && storage.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        // PLAYLIST_LOADED carries both the file name and the playlist id.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Covers stale, missing, unreadable and failed loads; receivers can tell them
                    // apart by the STATUS extra, which is set by loadPlaylist.
                    Intent broadcastIntent = new Intent();
                           broadcastIntent.setAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
			}
			else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.action.EXPAND".equals(action)) {
			    // Set before any check, so isExpanding and the other queries report true from the
			    // start of the request.
			    setStatus(PlaylistStatus.EXPANDING);
			    // Read once, so the whole expansion works on the same playlist even if the static
			    // field changes meanwhile.
			    Playlist playlist = currentPlaylist;
			    boolean save = false;
			    // Expanding needs a playlist from an earlier LOAD or setCurrentPlaylist. Without
			    // one, the error broadcast carries neither file name nor id.
			    if (playlist == null) {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
			    }
			    else {
	                String playlistId = playlist.id;
	                
	                // Each of the four resource ids defaults to 0 when its extra is missing.
	                int filesResId =
	                        intent.getIntExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId =
	                        intent.getIntExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResId =
	                        intent.getIntExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId =
	                        intent.getIntExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME");
	                
	                // Saving needs the SAVE_AFTER_EXPANDING flag and a name that is not empty; a
	                // null name still passes this test and makes savePlaylist report ERROR_SAVING.
	                if (!"".equals(fileName) && intent.getBooleanExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
	                    save = true;
	                
	                Playlist expandedPlaylist = null;
	                
	                // A CANCEL that arrives before the build starts returns here without creating
	                // an expander.
	                if (this.cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
	                }
	                else if (playlist != null) {
	                    Resources res = getResources();
	                    if (res != null) {
	                        // The builder starts from the old playlist's id and name, copies its
	                        // path, tracks, folder and source, and then receives the four string
	                        // arrays read from the resources.
	                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	                        if (expander != null) {
	                            String[] files = res.getStringArray(filesResId);
	                            String[] titles = res.getStringArray(titlesResId);
	                            String[] descriptions = res.getStringArray(descriptionsResId);
	                            String[] trackTypes = res.getStringArray(trackTypesResId);
	                            expander.path = playlist.path;
	                            expander.tracks = playlist.tracks;
	                            expander.folder = playlist.folder;
	                            expander.source = playlist.source;
	                            expandedPlaylist = 
	                                    expander.addTracks(files, titles, descriptions, trackTypes).build();
	                        }
	                    }
	                }
	                    
	                // Cancellation wins over a built playlist, and currentPlaylist is then left
	                // unchanged.
	                if ((expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	                else if (expandedPlaylist != null) {
	                    // The order is: status EXPANDED, notify AudioService, replace
	                    // currentPlaylist, broadcast, then the optional save. With a save, the
	                    // last stored status becomes SAVED or ERROR_SAVING.
	                    setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                    if (expandedPlaylist != null) {
	                        Intent broadcastIntent = new Intent();
	                               broadcastIntent.setAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = expandedPlaylist;
	                        broadcastIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                    if (save) {
	                        savePlaylist(expandedPlaylist, fileName);
	                    }
	                }
	                else {
	                    // A playlist that could not be built, because there were no resources or
	                    // no builder, ends here.
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
			    }
			}
			else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.action.SAVE".equals(action)) {
			    // Saves whatever the static currentPlaylist holds; a null one ends in ERROR_SAVING.
			    setStatus(PlaylistStatus.SAVING);
			    // The file name extra may be null or empty; savePlaylist then sets ERROR_SAVING
			    // and sends the error broadcast.
			    savePlaylist(Audioplayer_1607056163_f53aa6fe09_PlaylistManager.currentPlaylist, 
			                 intent.getStringExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_f53aa6fe09.PlaylistManager.action.CANCEL".equals(action)) {
			    // cancelling is handled in onStartCommand()
			}
		}
	}
}
