/*
 * A generic Binder that carries one service reference, typed by the service class it was built
 * for.
 */
package com.Lannevio.top.music;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service, held weakly so the binder does not keep it alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Clients call get(), which returns null once the service has been garbage-collected, so check
     * before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
