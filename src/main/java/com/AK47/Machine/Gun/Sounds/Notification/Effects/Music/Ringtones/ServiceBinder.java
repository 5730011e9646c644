package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound in this process: it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * Weak, so a client that keeps the binder does not keep a destroyed service alive.
     */
    final WeakReference<T> serviceReference;

    /**
     * A client must check serviceReference.get() for null, as the service can be collected once
     * nothing else holds it.
     */
    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
} // class ServiceBinder
