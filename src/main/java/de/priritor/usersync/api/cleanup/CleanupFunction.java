package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cleanup after a sync, applied to each user of the connector's directory: users the {@link CleanupDecider}
 * picks (by default those not synced since the sync started) are cleaned up according to the {@link CleanupBehaviour};
 * users cleaned up before are left alone, except that their group assignments are removed if so configured.
 * Each user cleaned up is added to the status; the others are not.
 */
public class CleanupFunction extends UserCleanup implements AtlasUserFunction {
	private static final Logger logger = LoggerFactory.getLogger(CleanupFunction.class);

	private final long syncStartedAtTimestamp;
	private final CleanupDecider cleanupDecider;
	private final int slowdownDelayInMs;

	/**
	 * @param syncStartedAtTimestamp             the time the sync started, in milliseconds since the epoch
	 * @param behaviour                          what to do with a user to clean up
	 * @param cleanupDecider                     decides which users to clean up
	 * @param atlasUserAdapter                   the adapter to change the users with
	 * @param knownAttributes                    the attributes the connector writes
	 * @param removeAllGroupAssignmentsOnCleanup whether to remove the cleaned-up users' groups
	 * @param groupsOrRegexNotBeRemoved          groups (or patterns) to keep when removing groups
	 * @param slowdownDelayInMs                  pause after each user changed, to reduce the load; 0 for none
	 */
	public CleanupFunction(long syncStartedAtTimestamp, @Nonnull CleanupBehaviour behaviour, @Nonnull CleanupDecider cleanupDecider,
						   @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull Collection<String> knownAttributes,
						   boolean removeAllGroupAssignmentsOnCleanup, @Nonnull List<String> groupsOrRegexNotBeRemoved, int slowdownDelayInMs) {
		super(behaviour, atlasUserAdapter, knownAttributes, removeAllGroupAssignmentsOnCleanup, groupsOrRegexNotBeRemoved);
		this.syncStartedAtTimestamp = syncStartedAtTimestamp;
		this.cleanupDecider = cleanupDecider;
		this.slowdownDelayInMs = slowdownDelayInMs;
	}

	@Nonnull
	@Override
	public Optional<AtlasUserResult> apply(@Nonnull AtlasUser atlasUser, @Nonnull AtlasUserStatusObject atlasUserStatusObject, boolean simulate) {
		final boolean cleanup;
		try {
			cleanup = cleanupDecider.shouldCleanup(atlasUser, syncStartedAtTimestamp);
		} catch (CleanupDecisionException e) {
			logger.warn("Deciding about the cleanup of {} failed", atlasUser.getReference(), e);
			final AtlasUserResult failed = AtlasUserResult.builder(atlasUser.getReference())
					.initialUser(atlasUser)
					.operation(AtlasUserResult.Operation.FAILED)
					.addMessage("Deciding about the cleanup failed: " + e.getMessage())
					.build();
			atlasUserStatusObject.add(failed);
			return Optional.of(failed);
		}
		if (!cleanup) {
			return Optional.empty();
		}

		final AtlasUserResult result;
		if (userIsAlreadyCleanedUp(atlasUser)) {
			if (!removeAllGroupAssignmentsOnCleanup || !hasGroupsToRemove(atlasUser)) {
				return Optional.empty();
			}
			logger.debug("{} was cleaned up before, removing its groups", atlasUser.getReference());
			result = atlasUserAdapter.update(AtlasUser.builder()
					.findBy(atlasUser.getReference())
					.active(atlasUser.isActive())
					.with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
					.build(), knownAttributes, simulate);
		} else {
			logger.debug("Cleaning up {} with behaviour {}", atlasUser.getReference(), behaviour);
			result = cleanupUser(atlasUser, AtlasUserResult.builder(atlasUser.getReference()).initialUser(atlasUser), syncStartedAtTimestamp, simulate);
		}
		atlasUserStatusObject.add(result);
		if (!simulate && result.isModified()) {
			slowdown();
		}
		return Optional.of(result);
	}

	private boolean hasGroupsToRemove(@Nonnull AtlasUser atlasUser) {
		final Set<String> groups = atlasUser.getAttributeValues("ATTR_GROUPS");
		return !getGroupsToRemain(atlasUser).containsAll(groups);
	}

	private void slowdown() {
		if (slowdownDelayInMs > 0) {
			try {
				Thread.sleep(slowdownDelayInMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * The cleanup behaviour is none this function knows.
	 */
	public static class UnexpectedBehaviourException extends RuntimeException {
		public UnexpectedBehaviourException(CleanupBehaviour behaviour) {
			super("Unexpected cleanup behaviour " + behaviour);
		}
	}
}
