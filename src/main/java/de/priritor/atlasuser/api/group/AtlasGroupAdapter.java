package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.UserSearchResult;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Reads and writes the host's groups and direct memberships of users and groups in groups, within one directory. */
public interface AtlasGroupAdapter {

    /** The group (operation NONE), or FAILED if there is none. */
    @Nonnull
    AtlasGroupResult read(@Nonnull AtlasGroupReference reference);

    /** Adds the group named {@code ATTR_GROUPNAME} (else by its reference) with its custom attributes. */
    @Nonnull
    AtlasGroupResult create(@Nonnull AtlasGroup group);

    @Nonnull
    AtlasGroupResult delete(@Nonnull AtlasGroupReference reference);

    /**
     * The groups of the directory by name, from the 0-based start index, at most maxResults (0 or less: all);
     * only those whose name contains nameFilter (ignoring case) and that have a value of each required attribute.
     * Stops early when the handle is cancelled.
     */
    @Nonnull
    GroupSearchResult search(int startIndex, int maxResults, long directoryId, @Nullable String nameFilter,
            @Nonnull Set<String> requiredAttributes, @Nullable CancelHandle cancelHandle)
            throws AtlasUserOperationFailedException;

    /** The users that are direct members of the group. */
    @Nonnull
    UserSearchResult getDirectMemberships(@Nonnull AtlasGroupReference group)
            throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException;

    /** The groups that are direct members of the group. */
    @Nonnull
    GroupSearchResult getSubGroupsOf(@Nonnull AtlasGroupReference group);

    /** MEMBER_ADDED, or NOT_MODIFIED if the user is a member already; user and group in the same directory. */
    @Nonnull
    AtlasGroupResult addUserToGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group);

    /** MEMBER_REMOVED, or NOT_MODIFIED if the user is no member. */
    @Nonnull
    AtlasGroupResult removeUserFromGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group);

    @Nonnull
    AtlasGroupResult addGroupToGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent);

    @Nonnull
    AtlasGroupResult removeGroupFromGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent);
}
