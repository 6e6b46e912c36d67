/*
 * Reads, creates, deletes, searches and changes the memberships of groups in Crowd directories,
 * turning each Crowd group into an AtlasGroup whose attributes start with the group name followed
 * by its custom attributes in sorted key order. Most operations look the group up through find by
 * the reference's directory id and group name, then act on the name Crowd returns. Single-group
 * operations catch CrowdException and report it as a FAILED AtlasGroupResult carrying one message.
 * Search and getDirectMemberships throw AtlasUserOperationFailedException instead, and
 * getSubGroupsOf returns a failed GroupSearchResult. User memberships rely on the user adapter to
 * resolve a user reference to a username.
 */
package de.priritor.atlasuser.impl.group;

import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.AtlasGroupResult.Operation;
import de.priritor.atlasuser.api.group.GroupSearchResult;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.AttributeNames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * {@link AtlasGroupAdapter} over Crowd's {@link DirectoryManager}. A group's attributes are its name
 * ({@code ATTR_GROUPNAME}) and its custom attributes.
 */
@Named("atlasGroupAdapter")
public class CrowdApiAtlasGroupAdapter implements AtlasGroupAdapter {

    private final DirectoryManager directoryManager;
    private final DirectoryAdapter directoryAdapter;
    /**
     * Resolves user references to users, both for membership changes and for loading member users
     * through loadUser.
     */
    private final AtlasUserAdapter atlasUserAdapter;

    @Inject
    public CrowdApiAtlasGroupAdapter(@ComponentImport DirectoryManager directoryManager,
            DirectoryAdapter directoryAdapter, AtlasUserAdapter atlasUserAdapter) {
        this.directoryManager = directoryManager;
        this.directoryAdapter = directoryAdapter;
        this.atlasUserAdapter = atlasUserAdapter;
    }

    @Nonnull
    @Override
    public AtlasGroupResult read(@Nonnull AtlasGroupReference reference) {
        try {
            // NONE marks a plain read. Crowd errors from the lookup become a FAILED result
            // carrying only Crowd's message, without the prefix that the other operations add.
            return result(Operation.NONE, toAtlasGroup(find(reference)));
        } catch (CrowdException e) {
            return failed(e.getMessage());
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult create(@Nonnull AtlasGroup group) {
        long directoryId = group.getReference().getDirectoryId();
        // A group name carried by the group itself takes precedence; the reference's name is used
        // only when that is null.
        String name = group.getGroupName() != null ? group.getGroupName() : group.getReference().getGroupName();
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        group.getAttributes().forEach((key, values) -> {
            // The name and members keys are left out because the name goes into the GroupTemplate
            // and members are not written here. Keys with no values are dropped too, so
            // storeGroupAttributes never receives an empty set.
            if (!key.equals(AttributeNames.GROUPNAME) && !key.equals(AttributeNames.MEMBERS) && !values.isEmpty()) {
                attributes.put(key, values);
            }
        });
        try {
            // The group has to exist before attributes can be stored under its name, so addGroup
            // comes first. If storing the attributes then fails, the group stays created and the
            // result is still FAILED.
            directoryManager.addGroup(directoryId, new GroupTemplate(name, directoryId));
            if (!attributes.isEmpty()) {
                directoryManager.storeGroupAttributes(directoryId, name, attributes);
            }
            // Reading the group back makes the result show what Crowd actually stored, name and
            // attributes, rather than echoing the input.
            return result(Operation.ADDED, toAtlasGroup(directoryManager.findGroupWithAttributesByName(directoryId, name)));
        } catch (CrowdException e) {
            return failed("Creating group " + name + " failed: " + e.getMessage());
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult delete(@Nonnull AtlasGroupReference reference) {
        try {
            // Removal uses the name Crowd returns from find, so a failed lookup stops the delete
            // before removeGroup runs.
            directoryManager.removeGroup(reference.getDirectoryId(), find(reference).getName());
            return result(Operation.DELETED, null);
        } catch (CrowdException e) {
            return failed("Deleting group " + reference + " failed: " + e.getMessage());
        }
    }

    /**
     * Fetches every group name in the directory and filters in memory: first a case-insensitive
     * substring match on the name, then a check that every required attribute is present. Paging
     * is applied to the filtered list, whose full size is returned as the total. Each name that
     * passes the name filter costs one extra Crowd lookup for its attributes.
     */
    @Nonnull
    @Override
    public GroupSearchResult search(int startIndex, int maxResults, long directoryId, @Nullable String nameFilter,
            @Nonnull Set<String> requiredAttributes, @Nullable CancelHandle cancelHandle)
            throws AtlasUserOperationFailedException {
        List<AtlasGroup> matching = new ArrayList<>();
        try {
            for (String name : directoryManager.searchGroups(directoryId, QueryBuilder.queryFor(String.class,
                    EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS))) {
                // Cancelling ends the scan early. The groups matched so far are still paged and
                // returned as a normal result, and the total counts only those.
                if (cancelHandle != null && cancelHandle.isCancelled()) {
                    break;
                }
                // A null filter matches every name. Locale.ROOT keeps case folding independent of
                // the server's default locale, e.g. the filter "dev" matches "JIRA-Developers".
                if (nameFilter == null || name.toLowerCase(Locale.ROOT).contains(nameFilter.toLowerCase(Locale.ROOT))) {
                    AtlasGroup group = toAtlasGroup(directoryManager.findGroupWithAttributesByName(directoryId, name));
                    // A required key must give a present value from AtlasGroup.get. An empty
                    // requiredAttributes set accepts every group, since allMatch on an empty
                    // stream is true.
                    if (requiredAttributes.stream().allMatch(key -> group.get(key).isPresent())) {
                        matching.add(group);
                    }
                }
            }
        } catch (CrowdException e) {
            throw new AtlasUserOperationFailedException("Searching groups of directory " + directoryId + " failed", e);
        }
        // startIndex is clamped to the range 0 to the number of matches, e.g. -3 gives 0, and 50
        // with 12 matches gives 12, which yields an empty page.
        int from = Math.min(Math.max(startIndex, 0), matching.size());
        // A maxResults of zero or less means no limit. Otherwise the page ends at from plus
        // maxResults, capped at the size, e.g. from 10 with max 5 and 12 matches gives 10 to 12.
        int to = maxResults <= 0 ? matching.size() : Math.min(matching.size(), from + maxResults);
        return GroupSearchResult.found(matching.subList(from, to), matching.size());
    }

    @Nonnull
    @Override
    public UserSearchResult getDirectMemberships(@Nonnull AtlasGroupReference group)
            throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException {
        long directoryId = group.getDirectoryId();
        // Members are looked up in one directory only, so the any-directory marker is rejected
        // before any Crowd call.
        if (directoryId == AtlasUserReference.ANY_DIRECTORY) {
            throw new InvalidSearchFilterException("Members are searched in one directory");
        }
        // Checking the directory first reports a missing directory as DirectoryNotFoundException
        // rather than as a Crowd failure.
        if (!directoryAdapter.exists(directoryId)) {
            throw new DirectoryNotFoundException("No directory " + directoryId);
        }
        try {
            // Each member name becomes a reference by the NAME attribute within the group's
            // directory; the users behind the references are resolved through loadUser, which is
            // handed to the result.
            List<AtlasUserReference> members = members(group, EntityDescriptor.user()).stream()
                    .map(name -> AtlasUserReference.create(AttributeNames.NAME, name, directoryId))
                    .collect(Collectors.toList());
            return new UserSearchResult(members, this::loadUser, false);
        } catch (CrowdException e) {
            throw new AtlasUserOperationFailedException("Reading the members of " + group + " failed", e);
        }
    }

    @Nonnull
    @Override
    public GroupSearchResult getSubGroupsOf(@Nonnull AtlasGroupReference group) {
        try {
            List<AtlasGroup> groups = new ArrayList<>();
            // Each sub-group costs one extra lookup for its attributes. Any Crowd error discards
            // the groups collected so far and yields a failed result.
            for (String name : members(group, EntityDescriptor.group())) {
                groups.add(toAtlasGroup(directoryManager.findGroupWithAttributesByName(group.getDirectoryId(), name)));
            }
            // The total equals the list size because no paging is applied here.
            return GroupSearchResult.found(groups, groups.size());
        } catch (CrowdException e) {
            return GroupSearchResult.failed(e);
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult addUserToGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group) {
        return changeUserMembership(user, group, true);
    }

    @Nonnull
    @Override
    public AtlasGroupResult removeUserFromGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group) {
        return changeUserMembership(user, group, false);
    }

    @Nonnull
    @Override
    public AtlasGroupResult addGroupToGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent) {
        return changeGroupMembership(child, parent, true);
    }

    @Nonnull
    @Override
    public AtlasGroupResult removeGroupFromGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent) {
        return changeGroupMembership(child, parent, false);
    }

    /**
     * Adds a direct user membership or removes it, depending on add. The user and the group must
     * have the same directory id, and the user reference is resolved to a username through the
     * user adapter. The Crowd change is made only when the current direct membership differs from
     * the one asked for.
     */
    private AtlasGroupResult changeUserMembership(AtlasUserReference userReference, AtlasGroupReference group, boolean add) {
        long directoryId = group.getDirectoryId();
        // The ids are compared as given, before any lookup takes place.
        if (userReference.getDirectoryId() != directoryId) {
            return failed("User " + userReference + " and group " + group + " are in different directories");
        }
        AtlasUserResult user = atlasUserAdapter.readFirstUniqueUser(userReference);
        String username = user.getResultingUser().map(AtlasUser::getName).orElse(null);
        // When no user was resolved, the adapter's messages are joined with " / ". If the adapter
        // gave no messages, a default "No user" message is used.
        if (username == null) {
            return failed(String.join(" / ", user.getMessages().orElse(List.of("No user " + userReference))));
        }
        try {
            String groupName = find(group).getName();
            // When the current direct membership already equals add, nothing is written. Adding an
            // existing member and removing a non-member both give NOT_MODIFIED.
            if (directoryManager.isUserDirectGroupMember(directoryId, username, groupName) == add) {
                return result(Operation.NOT_MODIFIED, null);
            }
            if (add) {
                directoryManager.addUserToGroup(directoryId, username, groupName);
            } else {
                directoryManager.removeUserFromGroup(directoryId, username, groupName);
            }
            return result(add ? Operation.MEMBER_ADDED : Operation.MEMBER_REMOVED, null);
        } catch (CrowdException e) {
            return failed("Changing the membership of " + username + " in " + group + " failed: " + e.getMessage());
        }
    }

    /**
     * Follows the same pattern for nesting groups. The child and parent must share a directory and
     * must not be the same reference. Both are looked up, so the names Crowd stores are used for
     * the check and the change.
     */
    private AtlasGroupResult changeGroupMembership(AtlasGroupReference child, AtlasGroupReference parent, boolean add) {
        long directoryId = parent.getDirectoryId();
        if (child.getDirectoryId() != directoryId || child.equals(parent)) {
            return failed("Group " + child + " cannot be a member of group " + parent);
        }
        try {
            String childName = find(child).getName();
            String parentName = find(parent).getName();
            // When the current direct nesting already equals add, nothing is written and the
            // result is NOT_MODIFIED.
            if (directoryManager.isGroupDirectGroupMember(directoryId, childName, parentName) == add) {
                return result(Operation.NOT_MODIFIED, null);
            }
            if (add) {
                directoryManager.addGroupToGroup(directoryId, childName, parentName);
            } else {
                directoryManager.removeGroupFromGroup(directoryId, childName, parentName);
            }
            return result(add ? Operation.MEMBER_ADDED : Operation.MEMBER_REMOVED, null);
        } catch (CrowdException e) {
            return failed("Changing the membership of " + child + " in " + parent + " failed: " + e.getMessage());
        }
    }

    /**
     * This is the lookup shared by most operations; Crowd errors from it propagate to the caller
     * as CrowdException.
     */
    private GroupWithAttributes find(AtlasGroupReference reference) throws CrowdException {
        return directoryManager.findGroupWithAttributesByName(reference.getDirectoryId(), reference.getGroupName());
    }

    /** The names of the direct members (users or groups) of the group. */
    private List<String> members(AtlasGroupReference group, EntityDescriptor memberType) throws CrowdException {
        // Looking the group up first makes the method fail early for an unknown group. It also
        // supplies the name as Crowd stores it for the relationship query.
        GroupWithAttributes found = find(group);
        return directoryManager.searchDirectGroupRelationships(group.getDirectoryId(),
                QueryBuilder.queryFor(String.class, memberType).childrenOf(EntityDescriptor.group())
                        .withName(found.getName()).returningAtMost(EntityQuery.ALL_RESULTS));
    }

    /**
     * This is the loader handed to UserSearchResult. A not-found read gives an empty Optional,
     * while any other FAILED read becomes an exception carrying the joined messages.
     */
    private Optional<AtlasUser> loadUser(AtlasUserReference reference)
            throws AtlasUserOperationFailedException {
        AtlasUserResult read = atlasUserAdapter.readFirstUniqueUser(reference);
        if (read.getOperation() == AtlasUserResult.Operation.FAILED && !read.isNotFound()) {
            throw new AtlasUserOperationFailedException(String.join(" / ", read.getMessages().orElse(List.of())));
        }
        return read.getResultingUser();
    }

    private static AtlasGroup toAtlasGroup(GroupWithAttributes group) {
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        // The group name goes in first under GROUPNAME. The custom keys follow in sorted order
        // through the TreeSet, so attribute order stays the same from one read to the next.
        attributes.put(AttributeNames.GROUPNAME, Set.of(group.getName()));
        new TreeSet<>(group.getKeys()).forEach(key -> attributes.put(key, group.getValues(key)));
        return new AtlasGroup(AtlasGroupReference.create(group.getName(), group.getDirectoryId()), attributes);
    }

    private static AtlasGroupResult result(Operation operation, @Nullable AtlasGroup group) {
        // Results built here carry no messages.
        return new AtlasGroupResult(operation, group, List.of());
    }

    private static AtlasGroupResult failed(String message) {
        // Failed results carry exactly one message and no group.
        return new AtlasGroupResult(Operation.FAILED, null, List.of(message));
    }
}
