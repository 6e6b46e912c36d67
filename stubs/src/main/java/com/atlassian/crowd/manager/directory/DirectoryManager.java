// Stand-in for the Atlassian host API: Crowd's directory-scoped user, group, attribute and membership operations.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.DirectoryPermissionException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Users, groups, their attributes and direct memberships within one directory. Names are case-insensitive.
 * Changes need the directory to allow the matching {@code OperationType}.
 */
public interface DirectoryManager {

    UserWithAttributes findUserWithAttributesByName(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    /** The users of the directory (names or {@link User}s), ordered by name. */
    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    User addUser(long directoryId, UserTemplate user, PasswordCredential credential) throws DirectoryNotFoundException,
            DirectoryPermissionException, UserAlreadyExistsException, OperationFailedException;

    /** Updates display name, e-mail address, active flag and external id of the user of the template's name. */
    User updateUser(long directoryId, UserTemplate user) throws DirectoryNotFoundException, UserNotFoundException,
            DirectoryPermissionException, OperationFailedException;

    User renameUser(long directoryId, String oldUsername, String newUsername) throws DirectoryNotFoundException,
            UserNotFoundException, DirectoryPermissionException, UserAlreadyExistsException, OperationFailedException;

    /** Sets the values of each key of the map, keeping the user's other attributes. */
    void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException,
            OperationFailedException;

    void removeUserAttributes(long directoryId, String username, String attributeName)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException,
            OperationFailedException;

    void removeUser(long directoryId, String username) throws DirectoryNotFoundException, UserNotFoundException,
            DirectoryPermissionException, OperationFailedException;

    GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    /** The groups of the directory (names or {@link Group}s), ordered by name. */
    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group) throws DirectoryNotFoundException,
            DirectoryPermissionException, InvalidGroupException, OperationFailedException;

    void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException,
            OperationFailedException;

    void removeGroup(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException,
            DirectoryPermissionException, OperationFailedException;

    boolean isUserDirectGroupMember(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, OperationFailedException;

    boolean isGroupDirectGroupMember(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, OperationFailedException;

    void addUserToGroup(long directoryId, String username, String groupName) throws DirectoryNotFoundException,
            UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, OperationFailedException;

    void removeUserFromGroup(long directoryId, String username, String groupName) throws DirectoryNotFoundException,
            UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, OperationFailedException;

    void addGroupToGroup(long directoryId, String childGroup, String parentGroup) throws DirectoryNotFoundException,
            GroupNotFoundException, DirectoryPermissionException, OperationFailedException;

    void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException,
            OperationFailedException;

    /** The names or entities of the direct parents or children the query asks for, ordered by name. */
    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;
}
