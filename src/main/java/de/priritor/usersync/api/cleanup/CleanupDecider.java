package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;

import javax.annotation.Nonnull;

/**
 * Decides whether a user of the connector's directory is to be cleaned up after a sync.
 */
public interface CleanupDecider {

	/**
	 * @param atlasUser              a user of the connector's directory
	 * @param syncStartedAtTimestamp the time the sync started, in milliseconds since the epoch
	 * @return true if the user is to be cleaned up (typically: it was not synced in this run)
	 * @throws CleanupDecisionException if the decision could not be made
	 */
	boolean shouldCleanup(@Nonnull AtlasUser atlasUser, long syncStartedAtTimestamp) throws CleanupDecisionException;
}
