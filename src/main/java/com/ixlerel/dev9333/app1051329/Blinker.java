/*
 * Repeats a Runnable every 500 ms on the main thread between start and stop. A self-reposting
 * Runnable is posted to a Handler on the main Looper, so the tick always runs on that thread,
 * whichever thread calls start.
 */
package com.ixlerel.dev9333.app1051329;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, for example to blink the time
 * of a paused track. Starting it again while it runs changes nothing.
 */
public class Blinker {
    private static final int PERIOD = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    /**
     * Each run re-posts itself after the tick, so ticks go on until stop removes the pending post.
     * The first tick comes at once through post, not after PERIOD.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // The guard keeps a second start from posting a second loop, which would double the tick
        // rate.
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    /** Stops the ticks; the tick's last effect stays as it was. */
    public void stop() {
        running = false;
        // removeCallbacks drops the pending repost. Resetting running lets a later start post the
        // loop again.
        handler.removeCallbacks(loop);
    }
}
