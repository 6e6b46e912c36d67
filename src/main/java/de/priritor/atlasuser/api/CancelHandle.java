package de.priritor.atlasuser.api;

import de.priritor.atlasuser.impl.SimpleCancelHandle;

/** Lets a long operation (search, index, apply to all users) be cancelled from outside; it stops at the next user. */
public interface CancelHandle {

    /** A handle that is not cancelled until {@link #cancel()} is called. */
    static CancelHandle create() {
        return new SimpleCancelHandle();
    }

    void cancel();

    boolean isCancelled();
}
