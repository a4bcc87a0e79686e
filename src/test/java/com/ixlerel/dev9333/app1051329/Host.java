package com.ixlerel.dev9333.app1051329;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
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
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    Host(Application app, int trackMillis) {
        this.app = app;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        bind(AudioService.class);
        bind(AudioCacheService.class);
    }

    private void bind(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        Intent intent = new Intent(app, type);
        ComponentName component = new ComponentName(app, type);
        // Robolectric keeps one service for any intent: AudioService, bound under its actions; the
        // cache is bound with its START action.
        if (type == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(component, controller.get().onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.START", null, app, type),
                    component, controller.get().onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) running.get(type.getName()).get();
    }

    /** Ends the services, as the host does when the app goes. */
    void destroy() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Runs the services started so far, and those they start, then the main looper. */
    void runStartedServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
