package com.melledex.songs.ikhits;

import android.os.Binder;

/**
 * The Binder a service returns from onBind; a bound client gets the service from it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        // Always the instance given to the constructor, held for the binder's lifetime.
        return service;
    }
}
