package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.CancelHandle;

/** A {@link CancelHandle} that is cancelled once {@link #cancel()} was called. */
public class SimpleCancelHandle implements CancelHandle {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
