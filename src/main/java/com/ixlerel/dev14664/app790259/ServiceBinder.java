package com.ixlerel.dev14664.app790259;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to its bound clients; the reference is weak so a client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check for null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
