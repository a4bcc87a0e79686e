/*
 * Marks one item of a saved audio cache file as downloaded, as an IntentService. A SET_DOWNLOADED
 * request loads the cache map from the named file, records the item's path, downloaded flag and
 * DOWNLOADED state under the given key, and saves the map back. onStartCommand runs on the main
 * thread, enters the foreground on Android O and later and handles cancel requests. onHandleIntent
 * processes requests one at a time on the worker thread. The volatile cancelable field points at
 * the flag of whichever step, load or save, is running, so a cancel intent or onDestroy can stop
 * it. Results go out as CANCELLED, SAVED or ERROR local broadcasts carrying the request's extras.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    // Whether this service is running in foreground
    private boolean foreground;

    /**
     * Same notification id and channel id as AudioCacheSaver, so the two services share one
     * notification slot and one channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private LocalBroadcastManager broadcaster;

    // Used to cancel the running cache load or save; set on the worker thread, cancelled on the
    // main thread
    private volatile Cancelable cancelable;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Echoes the request's extras, such as filename, key and path, back on the result so receivers
     * can tell which request ended.
     */
    private void broadcastCancelled(Intent request) {
        Intent cancelledResultIntent = new Intent();
        cancelledResultIntent.setAction("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            cancelledResultIntent.putExtras(request.getExtras());
        }

        broadcaster.sendBroadcast(cancelledResultIntent);
    }

    /**
     * Sent for missing extras, a failed load and a failed save; putExtras(Intent) copies the
     * request's extras onto the result.
     */
    private void broadcastError(Intent request) {
        Intent errorResultIntent = new Intent();
        errorResultIntent.setAction("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.broadcast.ERROR");
        errorResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            errorResultIntent.putExtras(request);
        }

        broadcaster.sendBroadcast(errorResultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel for the foreground notification on Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no badge, lights or vibration and hidden on the lock screen;
            // creating an existing channel id again only updates its name.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy can run while a load or save is in progress on the worker thread, for example
        // after stopSelf from a cancel, so that step is told to stop here.
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.KEY");
                String path = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.PATH");

                // Any of the three extras being null or empty rejects the request with ERROR
                // before the file is read.
                if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0 || path == null || path.length() <= 0) {
                    broadcastError(intent);
                } else {
                    // A new map for each request: the item is updated on the map as load left it,
                    // and then the whole map is written back to the same file.
                    AudioCacheMap audioCacheMap = new AudioCacheMap();

                    boolean finished = false;
                    Cancelable loadCancelable = new CancelFlag();
                    cancelable = loadCancelable;
                    // Three outcomes of the load: a cancelled load ends the request with
                    // CANCELLED; a FileNotFoundException leaves finished false, so the item is
                    // still recorded and the save below writes the file; any other IOException
                    // ends the request with ERROR.
                    try {
                        audioCacheMap.load(this, filename, loadCancelable);
                        // The local flag stays readable after onDestroy clears the field.
                        if (loadCancelable.isCancelled()) {
                            broadcastCancelled(intent);
                            cancelable = null;
                            finished = true;
                        } else {
                            cancelable = null;
                        }
                    } catch (FileNotFoundException e) {
                        // a missing cache file is not an error
                    } catch (IOException e) {
                        e.printStackTrace();
                        broadcastError(intent);
                        cancelable = null;
                        finished = true;
                    }

                    if (!finished) {
                        // For example key "a" with path "/x" leaves item "a" with path "/x",
                        // downloaded true and state DOWNLOADED before the save.
                        audioCacheMap.setItemPath(key, path);
                        audioCacheMap.setItemDownloaded(key, true);
                        audioCacheMap.setItemState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean done = false;
                        if (filename != null && filename.length() > 0) {
                            // A separate flag for the save, so a cancel arriving after the load
                            // finished stops only the save.
                            Cancelable saveCancelable = new CancelFlag();
                            cancelable = saveCancelable;
                            try {
                                audioCacheMap.save(this, filename, saveCancelable);
                                // A cancelled save still sets done, so the request reports
                                // CANCELLED and not ERROR as well.
                                if (saveCancelable.isCancelled()) {
                                    broadcastCancelled(intent);
                                } else {
                                    cancelable = null;

                                    Intent savedResultIntent = new Intent();
                                    savedResultIntent.setAction("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.broadcast.SAVED");
                                    savedResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        savedResultIntent.putExtras(intent.getExtras());
                                    }

                                    broadcaster.sendBroadcast(savedResultIntent);
                                }
                                done = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!done) {
                            // Reached only when save threw an IOException.
                            broadcastError(intent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // Leaves the foreground after every request, including a CANCEL request that reaches this
        // method.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Every non-null start on O and later, cancel requests included, posts the
                // "saving" notification and enters the foreground first.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;

                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // Cancels the running load or save from the main thread; the intent still goes on
                // to super.onStartCommand, so it is also queued and later reaches onHandleIntent,
                // whose CANCEL branch does nothing beyond the final stopForeground.
                if (action.equals("com.ixlerel.dev9333.app1051329.AudioCacheUpdater.action.CANCEL")) {
                    if (cancelable != null) {
                        cancelable.cancel();
                    }

                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }

        // Queues the intent for onHandleIntent; IntentService returns START_NOT_STICKY here unless
        // setIntentRedelivery(true) was called.
        return super.onStartCommand(intent, flags, startId);
    }
}
