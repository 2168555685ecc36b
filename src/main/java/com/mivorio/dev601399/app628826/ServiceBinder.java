/*
 * Holds the service through a WeakReference so the binder does not keep it alive; clients must
 * expect get() to return null once the service is gone.
 */
package com.mivorio.dev601399.app628826;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; clients reach the service through
 * serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
