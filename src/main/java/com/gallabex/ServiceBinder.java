/*
 * A Binder holding only a weak reference to its service, so a bound client may get null back from
 * serviceReference.
 */
package com.gallabex;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so the binder never keeps a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
