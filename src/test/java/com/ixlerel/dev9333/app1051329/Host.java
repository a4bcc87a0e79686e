/*
 * Stands in for the platform's service plumbing so tests can drive AudioService and
 * AudioCacheService. The constructor creates both services at once and registers their binders.
 * runStartedServices later delivers each recorded start to the instance already created for
 * binding, which it finds by class name in running. Build it before the code under test binds or
 * starts anything, because the binders and the media info it sets up only apply from then on.
 */
package com.ixlerel.dev9333.app1051329;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, which Android plays on a device: under Robolectric startService and
 * bindService only record their intents, so this creates the bound services and hands out their
 * binders, runs each started service, and lets MediaPlayer take every source as a track of the
 * given length.
 */
class Host {
    private final Application app;
    /**
     * Controllers keyed by fully qualified class name. bind and runStartedServices share this map,
     * so a bound service is never created a second time when it is also started.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    Host(Application app, int trackMillis) throws ReflectiveOperationException {
        this.app = app;
        // Each test is a fresh process: the cache maps a process keeps start out empty.
        java.lang.reflect.Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        // Every source reports trackMillis as its duration and a preparation delay of 0, so
        // prepare completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        // Robolectric hands one binder to every bindService but those of the intents named to it:
        // that one is AudioService's, and AudioCacheService is bound by its START intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                bind(AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), bind(AudioCacheService.class));
    }

    /**
     * Creates the service and calls onBind itself with a plain intent; the binder it returns is
     * what Robolectric hands back to later bindService calls.
     */
    private IBinder bind(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        return controller.get().onBind(new Intent(app, type));
    }

    /** Runs the services started so far, and those they start, then the main looper. */
    void runStartedServices() throws ClassNotFoundException {
        // getNextStartedService removes each intent as it returns it, so services started while
        // the looper idles below are picked up by this same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            // Every start uses flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
