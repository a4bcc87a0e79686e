/*
 * Loads a saved cache map on the service's worker thread and sends one local broadcast naming the
 * outcome. A map that loads fully is registered with AudioCacheService before LOADED goes out. A
 * load that is cancelled or fails is not registered. The cancelable field links onDestroy to the
 * running load.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache map stored in the FILENAME file and registers it with
 * AudioCacheService before reporting LOADED. It sends exactly one outcome broadcast (LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR) and copies the request's extras into it.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;

    // Used to cancel the running load when the service is torn down
    private Cancelable cancelable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing or empty filename skips loading entirely, and the request ends with ERROR.
        String filename = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap audioCacheMap = new AudioCacheMap();
            // The local and the field refer to the same flag, so a cancel made through the field
            // in onDestroy is seen by the running load. The field is cleared afterwards so that a
            // later destroy does not touch a finished load.
            Cancelable flag = cancelable = new CancelFlag();
            try {
                audioCacheMap.load(this, filename, flag);
                // A cancelled load may hold only part of the stored items, so it is neither
                // registered nor reported as LOADED.
                if (flag.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // Registered first: the service takes the map from there when LOADED arrives.
                    AudioCacheService.registerCache(filename, audioCacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelable = null;
        }

        // The action is the fixed prefix plus the outcome, for example
        // ...AudioCacheLoader.broadcast.LOADED.
        Intent resultIntent = new Intent("com.ixlerel.dev9333.app1051329.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME among them, come back on the result, so receivers can
        // match the outcome to their request.
        resultIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(resultIntent);
    }
}
