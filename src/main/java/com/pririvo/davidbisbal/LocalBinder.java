/*
 * A plain holder for an object, returned from onBind; a client in the same process casts the
 * binder and calls getService to reach that object directly.
 */
package com.pririvo.davidbisbal;

import android.os.Binder;

/** Binder for clients in the same process: it hands them the service itself. */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
