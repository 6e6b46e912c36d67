package de.priritor.usersync.external.api.model;

import javax.annotation.Nonnull;

/**
 * Outcome of syncing one user, as other plug-ins see it.
 */
public interface ExternalSyncSingleUserResult {

    /**
     * How the sync of one user ended.
     */
    enum Status {
        /** The connector found exactly one user, who was synced. */
        FOUND,
        /** The user was found, but the attribute transformations filtered it out. */
        FILTERED,
        /** The user was found, but the connector filtered it out before the transformations. */
        PREFILTERED,
        /** The sync failed, see the result's error message. */
        FAILED,
        /** The connector did not find the user. */
        NOT_FOUND,
        /** The connector found more than one user for the identifier. */
        NOT_UNIQUE,
        /** Anything else. */
        OTHER
    }

    @Nonnull
    Status getStatus();
}
