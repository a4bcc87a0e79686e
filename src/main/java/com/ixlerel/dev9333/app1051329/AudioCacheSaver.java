/*
 * Runs cache saves as an IntentService. onStartCommand runs on the main thread: on Android O and
 * later it puts the service in the foreground, and it handles cancel requests itself. Every other
 * intent is queued for onHandleIntent on the worker thread, which looks up the in-memory cache for
 * the requested file and saves it. The outcome goes out as a local broadcast, CANCELLED, SAVED or
 * ERROR, carrying the request's extras. The volatile cancelable field is the shared handle that
 * lets a cancel intent or onDestroy stop a save running on the worker thread.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    // Whether this service is running in foreground
    private boolean foreground;

    /**
     * Same notification id and channel id as AudioCacheUpdater, so both services' foreground
     * notifications share one slot and one channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private LocalBroadcastManager broadcaster;

    // Used to cancel the running cache save; set on the worker thread, cancelled on the main thread
    private volatile Cancelable cancelable;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts reach only receivers registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel for the foreground notification on Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, no badge, lights or vibration, and secret on the lock screen keep
            // the progress notification quiet; creating a channel whose id already exists only
            // updates its name, so repeating this in each onCreate does no harm.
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
        // onDestroy can run while onHandleIntent is still saving, for example after stopSelf from
        // a cancel request, so the running save is told to stop here; clearing the field does not
        // touch the local flag onHandleIntent reads afterwards.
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
        String filename = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");

        // A null or empty filename, or no cache found for it, skips the save, leaves done false
        // and ends in the ERROR broadcast.
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
        boolean done = false;
        if (audioCacheMap != null && filename != null && filename.length() > 0) {
            // A fresh flag per request, so a cancel aimed at an earlier save cannot mark this one
            // as cancelled.
            Cancelable saveCancelable = new CancelFlag();
            cancelable = saveCancelable;
            try {
                audioCacheMap.save(this, filename, saveCancelable);
                // save can return normally after being cancelled, so check the flag to choose
                // between CANCELLED and SAVED. The local flag stays readable after onDestroy
                // clears the field.
                if (saveCancelable.isCancelled()) {
                    Intent cancelledResultIntent = new Intent();
                    cancelledResultIntent.setAction("com.ixlerel.dev9333.app1051329.AudioCacheSaver.broadcast.CANCELLED");
                    cancelledResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        cancelledResultIntent.putExtras(intent.getExtras());
                    }

                    broadcaster.sendBroadcast(cancelledResultIntent);
                } else {
                    Intent savedResultIntent = new Intent();
                    savedResultIntent.setAction("com.ixlerel.dev9333.app1051329.AudioCacheSaver.broadcast.SAVED");
                    savedResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        savedResultIntent.putExtras(intent.getExtras());
                    }

                    broadcaster.sendBroadcast(savedResultIntent);
                }
                // Set only after a result broadcast, so an IOException thrown by save leaves it
                // false and the request reports ERROR instead.
                done = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!done) {
            Intent errorResultIntent = new Intent();
            errorResultIntent.setAction("com.ixlerel.dev9333.app1051329.AudioCacheSaver.broadcast.ERROR");
            errorResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                errorResultIntent.putExtras(intent);
            }

            broadcaster.sendBroadcast(errorResultIntent);
        }

        // Leaves the foreground after each request; the next onStartCommand on O and later enters
        // it again before queuing.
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
                // "saving" notification and enters the foreground before anything else is done.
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
                // Cancel is handled here on the main thread because onHandleIntent takes requests
                // one at a time, so a queued cancel would only be seen after the save it targets
                // had finished.
                if (action.equals("com.ixlerel.dev9333.app1051329.AudioCacheSaver.action.CANCEL")) {
                    if (cancelable != null) {
                        cancelable.cancel();
                    }

                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                    // Not queued, so the cancel is not handled as a save.
                    return START_NOT_STICKY;
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
