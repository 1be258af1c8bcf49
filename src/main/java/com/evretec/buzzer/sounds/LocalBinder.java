package com.evretec.buzzer.sounds;

import android.os.Binder;

/*
 *  Binder that a local service returns from onBind, so the bound client can reach the service.
 */

public class LocalBinder<T> extends Binder
{
    /**
     * The reference reaches only clients in the same process.
     */
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
