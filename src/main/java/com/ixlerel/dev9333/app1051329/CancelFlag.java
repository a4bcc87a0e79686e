/*
 * Cancelable backed by one volatile flag that can only go from false to true.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * A Cancelable set on one thread (the service's onStartCommand or onDestroy) and read on the
 * worker thread.
 */
public class CancelFlag implements Cancelable {
    /**
     * volatile makes a cancel on one thread visible to the worker's next isCancelled without
     * locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
