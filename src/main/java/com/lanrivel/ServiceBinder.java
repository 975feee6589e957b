/*
 * Any object can be wrapped, since the binder is generic over the service type and holds nothing
 * else. serviceRef.get() may return null, so callers check it.
 */
package com.lanrivel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. Clients take the service from
 * serviceRef; the weak reference does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
