/*
 * Applies one configured cleanup behaviour to a user through the AtlasUserAdapter: delete,
 * disable, reversibly anonymize, or leave the user as is. Any behaviour but delete can also strip
 * group assignments, keeping only groups that match the configured patterns. The public
 * cleanupUser supplies the current time and a result builder holding the initial user. The
 * protected overload switches on the behaviour and either calls the adapter or returns a
 * NOT_MODIFIED result from that builder. userIsAlreadyCleanedUp answers from the behaviour, the
 * active flag, the anonymized marker and the group flag alone, without calling the adapter.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.commons.util.PasswordUtil;
import de.priritor.usersync.util.UserSyncUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class UserCleanup {
	protected final CleanupBehaviour behaviour;
	protected final AtlasUserAdapter atlasUserAdapter;
	protected final Collection<String> knownAttributes;

	protected final boolean removeAllGroupAssignmentsOnCleanup;
	protected final Set<String> groupsOrRegexNotBeRemoved;

	public UserCleanup(CleanupBehaviour behaviour, AtlasUserAdapter atlasUserAdapter, Collection<String> knownAttributes,
					   boolean removeAllGroupAssignmentsOnCleanup, List<String> groupsOrRegexNotBeRemoved) {
		this.behaviour = behaviour;
		this.atlasUserAdapter = atlasUserAdapter;
		this.knownAttributes = knownAttributes;

		this.removeAllGroupAssignmentsOnCleanup = removeAllGroupAssignmentsOnCleanup;
		// Copying into a HashSet drops duplicate patterns; a null list throws NullPointerException
		// here.
		this.groupsOrRegexNotBeRemoved = new HashSet<>(groupsOrRegexNotBeRemoved);
	}

	protected AtlasUserResult cleanupUser(AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder, long timestamp, boolean simulate) {
		final AtlasUserResult resultToReturn;

		switch (behaviour) {
			case DELETE:
				resultToReturn = atlasUserAdapter.delete(atlasUser.getReference(), simulate);
				break;
			case DISABLE:
				// When groups must be removed, the update is sent even for a user who is already
				// inactive, because the group list still has to be cut down.
				if (removeAllGroupAssignmentsOnCleanup){
					resultToReturn = atlasUserAdapter.update(AtlasUser.builder()
							.findBy(atlasUser.getReference())
							.active(false)
							.with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
							.build(), timestamp, null, simulate);
				} else if (atlasUser.isActive()) {
					resultToReturn = atlasUserAdapter.update(AtlasUser.builder()
							.findBy(atlasUser.getReference())
							.active(false).build(), timestamp, null, simulate);
				} else {
					// user already disabled
					resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
				}
				break;
			case ANONYMIZE_REVERSIBLE:
				if (!atlasUser.get("ATTR_IS_ANONYMIZED").isPresent()) {
					String randomString;
					// Draws names until the adapter finds no user with that ATTR_NAME in any
					// directory, so the anonymized name and the email built from it do not collide
					// with an existing account.
					do {
						randomString = "user-" + PasswordUtil.generateSecureRandomToken(5, 0, 5);
					} while (userWithUsernameExistsInAnyDirectory(randomString));
					// Setting ATTR_IS_ANONYMIZED is what sends a later run into the branches below
					// instead of anonymizing the user again.
					AtlasUserBuilder builder = AtlasUser.builder()
							.findBy(atlasUser.getReference())
							.active(false)
							.with("ATTR_NAME", randomString)
							.with("ATTR_EMAIL", randomString + "@anon.user")
							.with("ATTR_FULLNAME", randomString)
							.with("ATTR_IS_ANONYMIZED", true);
					if (removeAllGroupAssignmentsOnCleanup) {
						builder.with("ATTR_GROUPS", getGroupsToRemain(atlasUser));
					}
					// Unlike the DISABLE branches, which pass the timestamp, this uses the update
					// overload that takes knownAttributes.
					resultToReturn = atlasUserAdapter.update(builder.build(), knownAttributes, simulate);
				} else if (removeAllGroupAssignmentsOnCleanup){
					// user was already anonymized, but we need to still update groups
					resultToReturn = atlasUserAdapter.update(AtlasUser.builder()
							.findBy(atlasUser.getReference())
							.active(false)
							.with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
							.build(), knownAttributes, simulate);
				} else {
					resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
				}
				break;
			case NONE:
				if (removeAllGroupAssignmentsOnCleanup){
					// Passing the user's current active flag leaves that state unchanged, so only
					// the groups are replaced.
					resultToReturn = atlasUserAdapter.update(AtlasUser.builder()
							.findBy(atlasUser.getReference())
							.active(atlasUser.isActive())
							.with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
							.build(), knownAttributes, simulate);
				} else {
					resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
				}
				break;
			default:
				// Reached for a behaviour constant not handled above; a null behaviour throws
				// NullPointerException at the switch instead.
				throw new CleanupFunction.UnexpectedBehaviourException(behaviour);
		}

		return resultToReturn;
	}

	@Nonnull
	protected Set<String> getGroupsToRemain(@Nonnull AtlasUser atlasUser) {
		// With no exclusion patterns the empty set is returned, so every group is removed.
		Set<String> groupsToRemain = Collections.emptySet();
		if (!groupsOrRegexNotBeRemoved.isEmpty()) {
			final Set<String> attributeValues = atlasUser.getAttributeValues("ATTR_GROUPS");
			groupsToRemain = attributeValues.stream()
					.filter(this::isGroupExcludedFromRemoval)
					.collect(Collectors.toSet());
		}

		return groupsToRemain;
	}

	/**
	 * Uses matches(), so a pattern must cover the whole group name: patterns {"admin.*"} with
	 * groups {"admins", "staff"} keep only "admins". A plain name without regex metacharacters
	 * matches only itself, and an invalid pattern throws PatternSyntaxException.
	 */
	protected boolean isGroupExcludedFromRemoval(@Nonnull String grp) {
		return groupsOrRegexNotBeRemoved.stream()
				.anyMatch(regex -> Pattern.compile(regex).matcher(grp).matches());
	}


	/**
	 * A successful read, as judged by UserSyncUtils.checkSuccess, counts as the name being taken.
	 */
	protected boolean userWithUsernameExistsInAnyDirectory(String username) {
		final AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", username, AtlasUserReference.ANY_DIRECTORY), knownAttributes);
		return UserSyncUtils.checkSuccess(readResult);
	}

	public AtlasUserResult cleanupUser(AtlasUser atlasUser, boolean simulate) {
		// The builder starts from the user as it was before cleanup and is used for the
		// NOT_MODIFIED results.
		final AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(atlasUser.getReference()).initialUser(atlasUser);
		return cleanupUser(atlasUser, resultBuilder, System.currentTimeMillis(), simulate);
	}

	protected boolean userIsAlreadyCleanedUp(AtlasUser atlasUser) {

		switch (behaviour) {
			case DISABLE:
				return !atlasUser.isActive();
			case ANONYMIZE_REVERSIBLE:
				// An anonymized user still counts as not cleaned up when groups must be removed,
				// which matches the extra group update in cleanupUser.
				return !removeAllGroupAssignmentsOnCleanup && atlasUser.get("ATTR_IS_ANONYMIZED").isPresent();
			case NONE:
				return !removeAllGroupAssignmentsOnCleanup;
			default:
				// DELETE falls here, so a user is never reported as already cleaned up under that
				// behaviour.
				return false;
		}
	}
}
