/*
 * Wraps a service in a Binder so that a client bound in the same process can reach it directly.
 */
package com.ixlerel.dev9333.app1051329;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the screens that bind it. The reference is weak, so the result can be
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Callers must check get() for null every time they use it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
