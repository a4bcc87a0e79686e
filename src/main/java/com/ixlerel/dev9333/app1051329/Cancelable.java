/*
 * Cancellation is cooperative: cancel only records the request, and the work must poll
 * isCancelled.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Work that another thread can ask to stop. The work checks isCancelled as it goes.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
