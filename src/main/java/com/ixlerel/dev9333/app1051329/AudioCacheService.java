/*
 * Keeps an AudioCacheMap of audio items for the currently selected cache file and drives helper
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by starting them
 * with intents and listening for their local broadcasts. downloadFile queues a download, counts it
 * in activeDownloads and goes foreground. FileDownloaderReceiver then moves the item through
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR and releases the count; at zero it saves changed
 * state and leaves the foreground. Unsaved changes are found by comparing lastChangeTime with
 * lastSaveTime, and saves and loads in flight are tracked by file name. Outcomes are rebroadcast
 * as AudioCache.broadcast actions.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaybackCache mostly by forwarding to currentCache. The forwarding methods test
 * currentCache for null because onDestroy sets it to null.
 */
public class AudioCacheService extends Service implements PlaybackCache {
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * they need onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs of downloads this service has started or seen start. It is null rather than empty when
     * there are none, so each removal site resets it to null once it empties.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Empty until setCurrentFile picks a file. downloadFile stamps it on each download as
     * AUDIO_CACHE_FILENAME so later broadcasts can be matched to the cache file they were started
     * for.
     */
    private String currentFileName = "";
    /**
     * Name of the file an AudioCacheSaver run is writing, or empty. saveCache will not start a
     * second save of the same name while it is set, and the saver receiver ignores results for any
     * other name.
     */
    private String savingFileName;
    /**
     * Name of the file an AudioCacheLoader run is reading, or empty. loadCacheFile skips a repeat
     * request for this name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results for other
     * names are ignored.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and it is cleared whenever that file is loaded.
     */
    private String pendingFileName = "";
    /**
     * Cache maps keyed by file name. Because the field is static, its entries persist across
     * instances of this service in the same process. It is created lazily by registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When set, it is told of each item state change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private PlaybackCache.StateListener externalListener;
    /**
     * Together with lastChangeTime this decides hasUnsavedChanges. It only moves forward on a
     * successful save, to savingStartTime.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Stamped by cacheListener and by the loader receiver when a load or merge changes the current
     * map.
     */
    private long lastChangeTime;
    /**
     * Incremented once per started download and decremented when one finishes, is cancelled or
     * fails. It is clamped at 0, and reaching 0 saves pending changes and drops the foreground
     * notification.
     */
    private int activeDownloads;

    /**
     * Given to the cache maps this service makes current, so that deletions a map performs itself
     * are reported as DELETED broadcasts on success or as ERROR broadcasts carrying a message on
     * failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                // The message is the unable_to_delete_file string filled in with the path, and
                // FILE carries the item key.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * getDefaultCacheSize is static, so it can be called during field initialisation. The state
     * listener is attached in onCreate, because cacheListener is initialised after this field.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Every state change reported by the current map passes through here. Stamping lastChangeTime
     * first means any state change makes the cache count as unsaved until a save started after it
     * succeeds.
     */
    private PlaybackCache.StateListener cacheListener = new PlaybackCache.StateListener() {
        @Override
        public final void onStateChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStateChanged(key, state);
            if (externalListener != null)
                externalListener.onStateChanged(key, state);
        }
    };

    /**
     * Handles the FileDownloader broadcasts registered in onCreate. An intent carries one action,
     * so at most one of the branches below runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Set by downloadFile from currentFileName at the time the download started. It can
            // therefore name a file the service has since switched away from.
            String audioCacheFileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for another cache file are only handled when the current cache knows the key
            boolean isCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI");
                // Items are accepted only when they were tagged with the current file or are
                // already present in the current map. Setting DOWNLOADING goes through the map, so
                // cacheListener broadcasts the state change.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.TO_PATH");
                    currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Recording the key as pending means the later DOWNLOADED, CANCELLED or ERROR
                    // handling takes the decrement-and-maybe-save path, even when the download was
                    // tagged with another cache file.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.TO_PATH");
                        currentCache.setItemDownloaded(fromUri, true);
                        currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay PendingIntent comes back from the downloader unchanged. If
                        // it has been cancelled, the exception is swallowed and playback simply
                        // does not start.
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                        }

                        // This must be computed before the key is removed from pendingDownloads
                        // below. After the removal, isPendingDownload would return false for it.
                        boolean downloaded = isCurrentCache || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started bring activeDownloads to 2. The first
                        // DOWNLOADED leaves it at 1 and the service stays in the foreground. The
                        // second brings it to 0, which saves if anything changed and removes the
                        // notification through stopForeground(true).
                        if (downloaded) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the key was found in the current map above, so the
                    // current map and the originating cache file can both record the download.
                    if (!isCurrentCache) {
                        // Record the download in the cache file it was started for
                        String toPath = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.TO_PATH");
                        // Downloads started while currentFileName was empty carry an empty
                        // AUDIO_CACHE_FILENAME, so they fail this test and nothing is forwarded
                        // for them.
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {

                            Intent updater = new Intent("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updater.putExtras(intent.getExtras());
                            updater.putExtra("com.ixlerel.dev9333.app1051329.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updater.putExtra("com.ixlerel.dev9333.app1051329.extra.KEY", fromUri);
                            updater.putExtra("com.ixlerel.dev9333.app1051329.extra.PATH", toPath);

                            // On Android O and later a service started this way has to call
                            // startForeground soon after it starts, or the system stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            if ("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))) {
                    // Both counts default to 0 when missing. They are cast to int for setProgress,
                    // so byte counts above 2147483647 do not fit.
                    long progress = intent.getLongExtra("com.ixlerel.dev9333.app1051329.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev9333.app1051329.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.TO_PATH");
                    // Only the last path segment is shown as the notification text. For example
                    // "/data/cache/song.mp3" becomes "song.mp3".
                    String fileName = extractFileName(path);
                    Notification notif = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // This uses the same id as startForeground, so the foreground notification is
                    // updated in place instead of a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
            }
            // A cancellation only changes the state. No DOWNLOADED-style broadcast is sent, so
            // listeners learn of it through STATUS_CHANGE.
            if ("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))) {
                    currentCache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
                    // The count is only released for downloads tagged with the current file or
                    // recorded as pending. This mirrors the test used in the DOWNLOADED branch.
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))) {
                    currentCache.setItemState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded together with the item key. Otherwise
                    // broadcastError sends an ERROR whose FILE extra is empty, so listeners cannot
                    // tell which item failed.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load started by loadCacheFile replaces or feeds the
     * current map, while a preload started by preloadCacheFile (MERGE_AND_DELETE) is merged into
     * it and its file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev9333.app1051329.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // In merge mode the loaded map is expected to be registered under fileName. If
                    // getCache returns null, nothing changes and nothing is broadcast.
                    boolean merge = intent.getBooleanExtra("com.ixlerel.dev9333.app1051329.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge cache from file fileName with current cache map
                        boolean save = false;
                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap sourceMap = getCache(fileName);
                                if (sourceMap != null) {
                                    if (sourceMap != null) {
                                        sourceMap.deleteListener = deleteListener;
                                        sourceMap.stateListener = cacheListener;
                                        // The current map's items are merged into the loaded map.
                                        // That map then becomes current and is registered under
                                        // currentFileName, so the current file name maps to the
                                        // merged result from now on.
                                        if (sourceMap != currentCache && currentCache != null)
                                            sourceMap.mergeFrom(currentCache);
                                        currentCache = sourceMap;
                                        registerCache(currentFileName, currentCache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The deletion runs in a FileDeleteTask and
                                    // its result is not acted on.
                                    File loadedFile = getFileStreamPath(fileName);
                                    final String path = loadedFile.getAbsolutePath();
                                    if (loadedFile.exists())
                                        new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public void onDeleted(boolean deleted) {
                                            }
                                        }).execute(path);
                                    // Once the source file is merged, it is flagged as not found
                                    // and dropped from cacheMaps, so preloadCacheFile will not
                                    // load or merge it again.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (cacheMaps != null)
                                            cacheMaps.remove(fileName);
                                    }
                                    save = true;
                                }
                            }
                        }
                        if (save) {
                            // Marking the merge as a change makes the next saveIfChanged write the
                            // merged map under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load is applied only if the service is still on that file.
                        // switchToFile with merge true merges interim items if the loader
                        // registered a different map under fileName, and only reattaches the
                        // listeners if it is the same map.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);

                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.ixlerel.dev9333.app1051329.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
                // Only the load this service is waiting for is reported. A cancelled preload has
                // no entry in loadingFileName and is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.ixlerel.dev9333.app1051329.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev9333.app1051329.extra.MERGE_AND_DELETE", false);
                // A preload whose file is missing is flagged in preferences, so preloadCacheFile
                // skips that name from then on. A normal load reports a generic error instead.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.ixlerel.dev9333.app1051329.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev9333.app1051329.extra.MERGE_AND_DELETE", false);
                // Errors from preloads are dropped without being flagged, so preloadCacheFile can
                // try the same file again later.
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * All three outcomes clear savingFileName and start any load queued in pendingFileName, so a
     * queued load waits for the save to end whatever the result. Only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev9333.app1051329.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is set only on success, to the time the save started, so a
                    // change made while it ran still counts as unsaved. After a cancelled or
                    // failed save, hasUnsavedChanges stays true and the next saveIfChanged tries
                    // again.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCacheFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.ixlerel.dev9333.app1051329.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCacheFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.ixlerel.dev9333.app1051329.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCacheFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts to record a
     * download into a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.PATH");

                    boolean downloaded = false;
                    // The autoplay extras reach here because the downloader receiver copied the
                    // downloader's extras onto the updater intent.
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                    }

                    // Only downloads recorded as pending release activeDownloads. A DOWNLOADED
                    // broadcast is sent in both branches.
                    if (isPendingDownload(key)) {
                        downloaded = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        if (downloaded) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled or failed update only releases the count for a pending key. Nothing is
            // broadcast for it.
            if ("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each call stands for one download. Calling startForeground again with the same id replaces
     * the notification rather than adding another one.
     */
    private void startForegroundNotification(Notification notif) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notif);
    }

    /**
     * The capacity argument handed to each AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The broadcast helpers below send through the local broadcast manager with CATEGORY_DEFAULT.
     * Because every category on an intent must appear in the filter, listeners have to add that
     * category to their IntentFilter.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile instead of starting a download when the cached file still exists on
     * disk.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so a receiver can rebuild it with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStateChanged(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev9333.app1051329.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.STATUS", state.name());
        intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null or empty file name is ignored. A null cache removes the entry, because
     * ConcurrentHashMap does not accept null values and put would throw.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any cache has been
     * registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(fileName) : null;
        }
        return null;
    }

    /**
     * Writes the flag "notfound_" plus the file name into the "AudioCacheService" preferences,
     * which preloadCacheFile reads. apply writes asynchronously, but later reads in this process
     * see the new value straight away.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first,
     * where getCache can reach it.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        // Only a repeat of the name being saved is refused. A save for a different name overwrites
        // savingFileName, and after that the saver receiver matches only the newer name.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName, cache);

            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Recorded just before the saver starts, so a change stamped after this moment still
            // counts as unsaved once SAVED arrives.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for fileName, a fresh empty map becomes current and a load is
     * started. Items in the previous map are not copied here; they can be merged later when LOADED
     * arrives. If a map exists, it is reused and, when merge is true, absorbs the current map's
     * items.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap cmap = getCache(fileName);
        if (cmap == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.stateListener = cacheListener;
            registerCache(fileName, currentCache);
            loadCacheFile(fileName);
        } else {
            cmap.deleteListener = deleteListener;
            cmap.stateListener = cacheListener;
            if (merge && currentCache != null && cmap != currentCache)
                cmap.mergeFrom(currentCache);
            currentCache = cmap;
        }
        // This is set on both paths, and it is what the LOADED handler compares against to accept
        // the load.
        currentFileName = fileName;
    }

    private void saveCacheFile(String fileName) {
        saveCache(fileName, currentCache);
    }

    /**
     * The loader is started with startService, not as a foreground service. Its result comes back
     * through AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadCacheFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // A load started directly also satisfies a queued request for the same file, so the
            // queued request is dropped.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, currentCache);
        }
    }

    /**
     * Example: a change at 1000, a save started at 1200, and another change at 1300 while it runs.
     * SAVED sets lastSaveTime to 1200, and 1300 > 1200 keeps this true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A single builder is created and reused. Setters change this shared instance, so a value set
     * for one notification, such as the progress bar, carries into later builds until it is set
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel is created in onCreate on Android O and later, and this
            // builder posts to it.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Examples: "/a/b/track.mp3" gives "track.mp3", "C:\a\track.mp3" gives "track.mp3",
     * "track.mp3" is returned unchanged and null gives "". A backslash is only looked for when the
     * path contains no '/'.
     */
    static String extractFileName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0)
            pos = path.lastIndexOf('\\');
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * ArraySet ignores a duplicate URI, so a key is held once however often it is added.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Safe to call with a null uri or while the set is null; both give false.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    // PlaybackCache implementation

    @Override
    public String getFilePath(String key) {
        if (currentCache != null)
            return currentCache.getFilePath(key);
        return "";
    }

    @Override
    public String getFileName(String key) {
        if (currentCache != null)
            return currentCache.getFileName(key);
        return "";
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * queued. Returns false when there is no current map, the URI is null or empty, or caching is
     * disabled by PreferenceFlags.
     */
    @Override
    public boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent intent) {

        if (isPendingDownload(uri)) {
            // Already downloading
            return true;
        }

        if (currentCache != null && uri != null && uri.length() > 0) {

            if (!overwrite) {
                // Without overwrite, a cached item whose file still exists is reset to READY and
                // announced as ALREADY_IN_CACHE. If the file has gone missing, the code falls
                // through and downloads it again.
                if (currentCache.isCached(uri)) {
                    String path = currentCache.getFilePath(uri);
                    if (new File(path).exists()) {
                        currentCache.setItemState(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                }
            }

            if (PreferenceFlags.isCachingEnabled()) {

                // The foreground notification is started, and the download counted, before the
                // downloader service is started.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                currentCache.setItemState(uri, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked. If the directory cannot be created, that
                // surfaces later as a downloader result.
                new File(currentCache.getDirectory()).mkdirs();

                // The path is created and stored on the item first, so the TO_PATH extra below
                // reads back the value the map now holds.
                String filePath = currentCache.createFilePath(uri);
                currentCache.setItemPath(uri, filePath);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", uri);
                download.putExtra("com.ixlerel.dev9333.app1051329.extra.TO_PATH", currentCache.getFilePath(uri));
                download.putExtra("com.ixlerel.dev9333.app1051329.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", autoplay);
                download.putExtra("com.ixlerel.dev9333.app1051329.extra.AUDIO_CACHE_FILENAME", currentFileName);
                download.putExtra("com.ixlerel.dev9333.app1051329.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null)
                    download.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY_INTENT", intent);
                // The overwrite argument only decides whether the cached-file check above is
                // skipped. The downloader is told OVERWRITE false in every case.
                download.putExtra("com.ixlerel.dev9333.app1051329.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable, so the downloader can
                // reject them.
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra("com.ixlerel.dev9333.app1051329.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(download);
                // The key is marked pending after the downloader is started. Its broadcasts are
                // delivered later, on the main thread, after this method has returned.
                addPendingDownload(uri);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean startDownload(final String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Only items in the QUEUED or DOWNLOADING state are cancelled. The outcome comes back as a
     * CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    @Override
    public void cancelDownload(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev9333.app1051329.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", key);
                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no current map, the key is empty, caching is disabled or the
     * item is not cached. Otherwise it returns true right away, including when the stored path is
     * empty and nothing changes. The delete outcome arrives later as a DELETED or ERROR broadcast.
     */
    @Override
    public boolean deleteCache(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {

            if (!PreferenceFlags.isCachingEnabled())
                return false;

            if (!currentCache.isCached(key))
                return false;

            final String filePath = currentCache.getFilePath(key);
            if (filePath != null && filePath.length() > 0) {

                File cachedFile = new File(filePath);
                if (cachedFile.exists()) {

                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // This runs after the FileDeleteTask finishes, and it uses whatever
                            // map is current at that point.
                            if (deleted) {
                                currentCache.setItemDownloaded(key, false);
                                currentCache.setItemState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);

                } else {
                    // If the file is already gone, the item is reset to not downloaded and READY
                    // without a DELETED broadcast.
                    currentCache.setItemDownloaded(key, false);
                    currentCache.setItemState(key, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * fileName must not be null. Choosing the same file again does nothing.
     */
    @Override
    public void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName))
                    return;

                boolean merge = false;
                // When a named file was current, its map is registered and saved before switching,
                // and no merge takes place. When no file had been chosen yet, the items collected
                // so far are merged into the new file's map.
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName, currentCache);
                    saveCacheFile(currentFileName);
                    merge = false;
                } else {
                    merge = true;
                }
                switchToFile(fileName, merge);
            } else {
                switchToFile(fileName, false);
            }
        }
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        // Without a current map, an empty CacheItem is returned rather than null.
        return CacheItem.empty();
    }

    @Override
    public boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setItemState(key, state);
    }

    @Override
    public void setItemSize(String key, int size) {
        if (currentCache != null)
            currentCache.setItemSize(key, size);
    }

    @Override
    public void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setItemSizeAndState(key, size, state);
    }

    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        if (currentCache != null)
            currentCache.setItemDownloaded(key, downloaded);
    }

    /**
     * fileName must not be null. The file is loaded in MERGE_AND_DELETE mode unless it is the
     * current file or has been flagged as not found. The results are handled in the merge branches
     * of AudioCacheLoaderReceiver.
     */
    @Override
    public void preloadCacheFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    // Service callbacks

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, which gives clients the
        // PlaybackCache methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is swapped for a fresh, writable map before the listener is
        // attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        currentCache.stateListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.dev9333.app1051329.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.dev9333.app1051329.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.dev9333.app1051329.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.dev9333.app1051329.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.dev9333.app1051329.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, and START_NOT_STICKY means the system does
        // not restart the service with a null intent after killing it. START and SET_ITEM do no
        // work beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev9333.app1051329.AudioCache.action.START")) {
        } else if (action.equals("com.ixlerel.dev9333.app1051329.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. With neither one set,
            // saveCache and loadCacheFile ignore the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev9333.app1051329.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCacheFile(fileName);
        } else if (action.equals("com.ixlerel.dev9333.app1051329.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCacheFile(fileName);
        } else if (action.equals("com.ixlerel.dev9333.app1051329.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev9333.app1051329.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev9333.app1051329.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.ixlerel.dev9333.app1051329.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI");
            deleteCache(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can change the map during
        // shutdown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before saveIfChanged runs, so the same-name guard in
            // saveCache cannot skip the final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            // The listeners are detached so that a map kept in cacheMaps does not call back into
            // this destroyed service.
            currentCache.stateListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }
}
