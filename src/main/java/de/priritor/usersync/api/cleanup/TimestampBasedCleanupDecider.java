/*
 * Decides cleanup by comparing a user's latest real or simulate timestamp with the time the sync
 * started.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;

import java.time.Instant;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampBasedCleanupDecider implements CleanupDecider {
	private static final Logger logger = LoggerFactory.getLogger(TimestampBasedCleanupDecider.class);

	@Override
	public boolean shouldCleanup(@Nonnull AtlasUser atlasUser, long syncStartedAtTimestamp) {
		final long realTimestamp = Long.parseLong(atlasUser.get("ATLAS_USER_TIMESTAMP").orElse("0"));
		final long simulateTimestamp = Long.parseLong(atlasUser.get("ATLAS_USER_SIMULATE_TIMESTAMP").orElse("0"));
		// A missing attribute counts as 0, so a user with neither attribute is older than any
		// positive sync start and is cleaned up.
		final long timestamp = Math.max(simulateTimestamp, realTimestamp);

		// Strictly older only: a timestamp of 2000 against a sync start of 2000 keeps the user,
		// while 1999 cleans it up.
		if (timestamp < syncStartedAtTimestamp) {
			if (logger.isDebugEnabled()) {
				logger.debug("AtlasUser {} has timestamp {} older than {}.", atlasUser.getReference(), Instant.ofEpochMilli(timestamp),
						Instant.ofEpochMilli(syncStartedAtTimestamp));
			}

			return true;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("AtlasUser {} has timestamp {} newer than {}.", atlasUser.getReference(), Instant.ofEpochMilli(timestamp),
					Instant.ofEpochMilli(syncStartedAtTimestamp));
		}

		return false;
	}
}
