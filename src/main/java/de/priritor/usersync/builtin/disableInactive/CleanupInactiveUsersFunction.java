/*
 * Decides, for one user at a time, whether the cleanup inherited from UserCleanup should run, and
 * records each decision in the AtlasUserStatusObject. apply tests in a fixed order: a whitelisted
 * group keeps the user, an already cleaned-up user may only have its groups reduced, admins are
 * skipped, and a match with the groups to disable triggers cleanup. Only then is the last-login
 * age compared with a limit that the constructor turns into milliseconds. Each path returns a
 * non-empty Optional, and the simulate flag is passed through to the adapter and the superclass.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.api.cleanup.UserCleanup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupInactiveUsersFunction extends UserCleanup implements AtlasUserFunction {

    /**
     * The attribute named here is the last one tried when apply looks for a login timestamp.
     */
    private static final Logger logger = LoggerFactory.getLogger(CleanupInactiveUsersFunction.class);
    private static final String ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP = "lastAuthenticationTimestamp";


    private final boolean disableByLastLoginEnabled;
    private final List<String> groupsToDisable;

    /**
     * The limit is stored in milliseconds so that it can be compared directly with the difference
     * between two epoch-millisecond values.
     */
    private final long maxDurationSinceLastLogin;
    private final SyncStatus syncStatus;
    private final boolean cleanupUsersWithoutTimestamp;
    private final List<String> groupWhitelist;

    public CleanupInactiveUsersFunction(final boolean disableByLastLoginEnabled,
                                        @Nonnull final String maxDurationSinceLastLoginAsDaysOrSeconds,
                                        @Nonnull final List<String> groupsToDisable,
                                        @Nonnull final AtlasUserAdapter atlasUserAdapter,
                                        @Nonnull final SyncStatus syncStatus,
                                        final boolean cleanupUsersWithoutTimestamp,
                                        @Nonnull final List<String> groupWhitelist,
                                        @Nonnull final CleanupBehaviour behaviour,
                                        final boolean removeAllGroupAssignmentsOnCleanup,
                                        @Nonnull final List<String> groupsOrRegexNotBeRemoved) {
        // The cleanup behaviour, adapter and group-removal settings are held by UserCleanup, and
        // apply reads them back through the inherited fields and methods.
        super(
                behaviour,
                atlasUserAdapter,
                null,
                removeAllGroupAssignmentsOnCleanup,
                groupsOrRegexNotBeRemoved);

        this.groupsToDisable = groupsToDisable;
        this.disableByLastLoginEnabled = disableByLastLoginEnabled;

        // Only an upper-case "S" suffix selects seconds, so "30S" gives 30,000 ms; without it the
        // number is days, so "90" gives 90*24*60*60*1000 = 7,776,000,000 ms. Text that is not a
        // number throws NumberFormatException here.
        if (maxDurationSinceLastLoginAsDaysOrSeconds.endsWith("S")) {
            this.maxDurationSinceLastLogin = Long.parseLong(maxDurationSinceLastLoginAsDaysOrSeconds.substring(0, maxDurationSinceLastLoginAsDaysOrSeconds.length() - 1)) * 1000;
            logger.debug("{} seconds is {} milliseconds", maxDurationSinceLastLoginAsDaysOrSeconds, this.maxDurationSinceLastLogin);
        } else {
            this.maxDurationSinceLastLogin = Long.parseLong(maxDurationSinceLastLoginAsDaysOrSeconds) * 24L * 60L * 60L * 1000L;
            logger.debug("{} days is {} milliseconds", maxDurationSinceLastLoginAsDaysOrSeconds, this.maxDurationSinceLastLogin);
        }

        this.syncStatus = syncStatus;
        this.cleanupUsersWithoutTimestamp = cleanupUsersWithoutTimestamp;
        // The whitelist is copied into a new list, so later changes to the caller's list do not
        // affect it.
        this.groupWhitelist = new ArrayList<>(groupWhitelist);

    }

    /**
     * whether group to check contains or matches any of the given regex
     */
    private static boolean isMatchingAnyRegex(@Nonnull final String grp, final Collection<String> regexes) {
        // Each entry first matches as a plain substring, so "admin" matches "jira-admins"; only
        // when that fails is it compiled as a regex that must match the whole name. An entry that
        // is neither a substring nor a valid pattern throws PatternSyntaxException.
        return regexes.stream().anyMatch(regex ->
                grp.contains(regex) || Pattern.compile(regex).matcher(grp).matches());
    }
    /**
     * Runs the superclass cleanup and records its result. An InvalidAtlasUserStateException
     * becomes a VALIDATION_FAILED result carrying the exception message, so one user in a bad
     * state does not stop the caller's run.
     */
    private Optional<AtlasUserResult> cleanup(@Nonnull final AtlasUser atlasUser, final boolean simulate, @Nonnull final AtlasUserStatusObject atlasUserStatusObject) {
        try {
            final AtlasUserResult atlasUserResult = super.cleanupUser(atlasUser, simulate);
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        } catch (final InvalidAtlasUserStateException e) {
            final AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
                    .errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED)
                    .errorString(e.getMessage())
                    .build();

            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        }
    }

    @Override
    public Optional<AtlasUserResult> apply(@Nonnull final AtlasUser atlasUser, @Nonnull final AtlasUserStatusObject atlasUserStatusObject, final boolean simulate) {
        // Every group check below works on this one collection of the user's ATTR_GROUPS values.
        final Collection<String> userGroups = atlasUser.getAttributeValues("ATTR_GROUPS");

        // The whitelist is checked first, so it wins over every later rule, including membership
        // in a group to disable.
        if(userGroups.stream().anyMatch(grp -> isMatchingAnyRegex(grp, groupWhitelist))) {
            final AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
                    .inputUser(atlasUser)
                    .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                    .addMessage("User is member of whitelisted group")
                    .build();
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        }

        // A user who is already cleaned up is never cleaned up again. When group removal is on,
        // only the group list is rewritten to the groups allowed to remain, keeping the current
        // active flag.
        if (userIsAlreadyCleanedUp(atlasUser)) {
            final AtlasUserResult atlasUserResult;
            if (removeAllGroupAssignmentsOnCleanup) {
                final AtlasUser cleanedUser = AtlasUser.builder()
                        .findBy(atlasUser.getReference())
                        .active(atlasUser.isActive())
                        .with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
                        .build();
                atlasUserResult = atlasUserAdapter.update(cleanedUser, null, simulate);
            } else {
                atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
                        .inputUser(atlasUser)
                        .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                        .build();
            }
            atlasUserStatusObject.add(atlasUserResult);

            return Optional.of(atlasUserResult);
        }

        // A missing attribute defaults to "false", and parseBoolean accepts "true" in any letter
        // case, so admins and sysadmins are skipped before any group or login rule applies.
        if (Boolean.parseBoolean(atlasUser.get("ATTR_IS_SYSADMIN").orElse("false"))
                || Boolean.parseBoolean(atlasUser.get("ATTR_IS_ADMIN").orElse("false"))) {
            syncStatus.addMessage("Skipping admin or sysadmin <" + atlasUser.getName() + ">");
            final AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
                    .inputUser(atlasUser)
                    .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                    .build();
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        }

        // Membership in a group to disable triggers cleanup even when disabling by last login is
        // turned off, because that flag is tested only afterwards.
        if (userGroups.stream().anyMatch(grp -> isMatchingAnyRegex(grp, groupsToDisable))) {
            logger.warn("User {} is member of a group matching groups to disable, disabling user", atlasUser.getName());
            return cleanup(atlasUser, simulate, atlasUserStatusObject);
        }

        if (!disableByLastLoginEnabled) {
            final AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
                    .inputUser(atlasUser)
                    .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                    .addMessage("Disabling by last login is not enabled")
                    .build();
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        }

        // Read once, so that one current time is used for the age of this user.
        final long now = new Date().getTime();


        final Optional<String> loginLastLoginMillisOptional = atlasUser.get("login.lastLoginMillis");
        final Optional<String> lastAuthenticatedOptional = atlasUser.get("lastAuthenticated");
        final Optional<String> lastAuthenticationTimestampOptional = atlasUser.get(ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP);
        final Optional<String> lastAuthConfluenceOptional = atlasUser.get("ATTR_CONFLUENCE_LAST_AUTHENTICATED");

        final String lastAuthenticatedString;
        final String usedAttribute;
        // The sources are tried in a priority order that differs from the declaration order above:
        // login.lastLoginMillis, then ATTR_CONFLUENCE_LAST_AUTHENTICATED, then lastAuthenticated,
        // then lastAuthenticationTimestamp. The first one present is used.
        if (loginLastLoginMillisOptional.isPresent()) {
            lastAuthenticatedString = loginLastLoginMillisOptional.get();
            usedAttribute = "login.lastLoginMillis";
        } else if (lastAuthConfluenceOptional.isPresent()) {
            lastAuthenticatedString = lastAuthConfluenceOptional.get();
            usedAttribute = "ATTR_CONFLUENCE_LAST_AUTHENTICATED";
        } else if (lastAuthenticatedOptional.isPresent()) {
            lastAuthenticatedString = lastAuthenticatedOptional.get();
            usedAttribute = "lastAuthenticated";
        } else if (lastAuthenticationTimestampOptional.isPresent()) {
            lastAuthenticatedString = lastAuthenticationTimestampOptional.get();
            usedAttribute = ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP;
        } else {
            usedAttribute = null;
            // With no source, "0" is used, so a missing timestamp and a stored zero are treated
            // the same way below.
            lastAuthenticatedString = "0";
        }
        // The value must be a whole number of epoch milliseconds; anything else throws
        // NumberFormatException from here.
        final long lastAuthenticatedMillis = Long.parseLong(lastAuthenticatedString);

        // When cleanup of users without a timestamp is enabled, the zero stays in use, so the
        // computed age equals the current epoch time and exceeds any limit shorter than that.
        if (lastAuthenticatedMillis == 0 && !cleanupUsersWithoutTimestamp) {
            syncStatus.addMessage("User <" + atlasUser.getName() + "> has no lastAuthenticated timestamp and cleanup users without timestamp is disabled. Therefore the user will not be cleaned up.");
            final AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
                    .initialUser(atlasUser)
                    .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                    .build();
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        }
        final long duration = now - lastAuthenticatedMillis;

        // The guard skips building the Duration and choosing a message when debug logging is off.
        if (logger.isDebugEnabled()) {
            if (usedAttribute == null) {
                logger.debug("User {} has no last login attribute.", atlasUser.getName());
            } else {
                logger.debug("User {} has attribute {}={}. Time since last authenticated: {}", atlasUser.getName(), usedAttribute, lastAuthenticatedString, Duration.ofMillis(duration));
            }
        }

        // The comparison is strict: with a 90-day limit, a user whose last login was exactly
        // 7,776,000,000 ms ago is kept, and one millisecond more leads to cleanup.
        if (duration > maxDurationSinceLastLogin) {
            logger.debug("Duration since last login for user {} is {}, disabling as this is longer than {}", atlasUser.getName(), duration, maxDurationSinceLastLogin);
            return cleanup(atlasUser, simulate, atlasUserStatusObject);
        } else {

            logger.debug("Duration since last login for user {} is {}, NOT disabling as this is shorter than {}", atlasUser.getName(), duration, maxDurationSinceLastLogin);
            final AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
                    .initialUser(atlasUser)
                    .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                    .build();
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        }
    }
}
