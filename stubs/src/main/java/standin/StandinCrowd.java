// Stand-in for the Atlassian host API: Crowd's directories, users, groups and memberships, in memory.
package standin;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.DirectoryPermissionException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.directory.ImmutableDirectory;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Crowd of the stand-in host, in memory: ordered directories holding users (with password and multi-valued
 * attributes), groups (with attributes) and direct memberships of users and groups in groups. It starts with one
 * internal directory (id {@value #INTERNAL_DIRECTORY_ID}, "Internal directory", active, writable) holding the
 * system administrator {@code admin} / {@code admin} in the group "system-administrators". Names are
 * case-insensitive; a user added without external id gets a random one. Adding a membership that exists or
 * removing one that does not changes nothing.
 */
public class StandinCrowd implements CrowdService, CrowdDirectoryService, DirectoryManager, DirectoryInstanceLoader {

    public static final long INTERNAL_DIRECTORY_ID = 1L;

    private final List<Dir> directories = new ArrayList<>();
    private long nextDirectoryId = 10000L;

    public StandinCrowd() {
        directories.add(new Dir(ImmutableDirectory.newBuilder().setId(INTERNAL_DIRECTORY_ID)
                .setName("Internal directory").setType(DirectoryType.INTERNAL)
                .setAllowedOperations(EnumSet.allOf(OperationType.class)).build()));
        Dir internal = directories.get(0);
        UserRec admin = new UserRec("admin", "admin");
        admin.displayName = "Administrator";
        admin.email = "admin@localhost";
        admin.groups.add(StandinUsers.SYSTEM_ADMINISTRATORS);
        internal.users.put("admin", admin);
        internal.groups.put(StandinUsers.SYSTEM_ADMINISTRATORS, new GroupRec(StandinUsers.SYSTEM_ADMINISTRATORS));
    }

    // CrowdService

    @Nullable
    @Override
    public synchronized com.atlassian.crowd.embedded.api.UserWithAttributes getUserWithAttributes(String name) {
        for (Dir dir : directories) {
            UserRec user = dir.users.get(key(name));
            if (dir.directory.isActive() && user != null) {
                return new UserSnapshot(dir.id(), user);
            }
        }
        return null;
    }

    /**
     * Records a login on the user of the name in the first active directory holding it, in attributes of one value
     * each, as the products keep them whatever the directory allows.
     */
    public synchronized void recordLogin(String name, Map<String, String> attributes) {
        for (Dir dir : directories) {
            UserRec user = dir.users.get(key(name));
            if (dir.directory.isActive() && user != null) {
                attributes.forEach((attribute, value) -> user.attributes.put(attribute, Set.of(value)));
                return;
            }
        }
    }

    /** The password of the user, or null: the stand-in's own authentication reads it. */
    @Nullable
    synchronized String password(long directoryId, String username) {
        Dir dir = find(directoryId);
        UserRec user = dir == null ? null : dir.users.get(key(username));
        return user == null ? null : user.password;
    }

    // CrowdDirectoryService

    @Override
    public synchronized List<Directory> findAllDirectories() {
        return directories.stream().map(dir -> dir.directory).collect(Collectors.toList());
    }

    @Nullable
    @Override
    public synchronized Directory findDirectoryById(long directoryId) {
        Dir dir = find(directoryId);
        return dir == null ? null : dir.directory;
    }

    @Override
    public synchronized Directory addDirectory(Directory directory) throws OperationFailedException {
        checkUniqueName(directory);
        Directory added = ImmutableDirectory.newBuilder(directory).setId(nextDirectoryId++).build();
        directories.add(new Dir(added));
        return added;
    }

    @Override
    public synchronized Directory updateDirectory(Directory directory) throws OperationFailedException {
        Dir dir = directory.getId() == null ? null : find(directory.getId());
        if (dir == null) {
            throw new OperationFailedException("No directory " + directory.getId());
        }
        checkUniqueName(directory);
        dir.directory = ImmutableDirectory.newBuilder(directory).build();
        return dir.directory;
    }

    @Override
    public synchronized boolean removeDirectory(long directoryId) {
        return directories.removeIf(dir -> dir.id() == directoryId);
    }

    private void checkUniqueName(Directory directory) throws OperationFailedException {
        for (Dir dir : directories) {
            if (dir.directory.getName().equalsIgnoreCase(directory.getName()) && !dir.directory.getId().equals(directory.getId())) {
                throw new OperationFailedException("A directory named " + directory.getName() + " exists already");
            }
        }
    }

    // DirectoryManager: users

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByName(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException {
        return new UserSnapshot(directoryId, user(dir(directoryId), username));
    }

    @Override
    public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException {
        Dir dir = dir(directoryId);
        check(query.getEntityDescriptor(), EntityDescriptor.user());
        // The query's search restriction and start index are ignored here: every user of the
        // directory is returned, in order of lowercase name, up to the maximum, whereas Crowd
        // returns only the users matching the restriction and skips to the start index.
        return limit(dir.users.values().stream().map(user -> user.name), query.getReturnType(),
                name -> new UserSnapshot(directoryId, dir.users.get(key(name))), query.getMaxResults());
    }

    @Override
    public synchronized User addUser(long directoryId, UserTemplate template, PasswordCredential credential)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserAlreadyExistsException {
        Dir dir = writable(directoryId, OperationType.CREATE_USER);
        if (dir.users.containsKey(key(template.getName()))) {
            throw new UserAlreadyExistsException("User " + template.getName() + " exists in directory " + directoryId);
        }
        UserRec user = new UserRec(template.getName(), credential.getCredential());
        user.set(template);
        if (user.externalId == null) {
            user.externalId = UUID.randomUUID().toString();
        }
        dir.users.put(key(user.name), user);
        return new UserSnapshot(directoryId, user);
    }

    @Override
    public synchronized User updateUser(long directoryId, UserTemplate template)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        UserRec user = user(writable(directoryId, OperationType.UPDATE_USER), template.getName());
        user.set(template);
        return new UserSnapshot(directoryId, user);
    }

    @Override
    public synchronized User renameUser(long directoryId, String oldUsername, String newUsername)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException,
            UserAlreadyExistsException {
        Dir dir = writable(directoryId, OperationType.UPDATE_USER);
        UserRec user = user(dir, oldUsername);
        UserRec other = dir.users.get(key(newUsername));
        if (other != null && other != user) {
            throw new UserAlreadyExistsException("User " + newUsername + " exists in directory " + directoryId);
        }
        dir.users.remove(key(oldUsername));
        user.name = newUsername;
        dir.users.put(key(newUsername), user);
        return new UserSnapshot(directoryId, user);
    }

    @Override
    public synchronized void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        store(user(writable(directoryId, OperationType.UPDATE_USER_ATTRIBUTE), username).attributes, attributes);
    }

    @Override
    public synchronized void removeUserAttributes(long directoryId, String username, String attributeName)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        user(writable(directoryId, OperationType.UPDATE_USER_ATTRIBUTE), username).attributes.remove(attributeName);
    }

    @Override
    public synchronized void removeUser(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        Dir dir = writable(directoryId, OperationType.DELETE_USER);
        user(dir, username);
        dir.users.remove(key(username));
    }

    // DirectoryManager: groups

    @Override
    public synchronized GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        return new GroupSnapshot(directoryId, group(dir(directoryId), groupName));
    }

    @Override
    public synchronized <T> List<T> searchGroups(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException {
        Dir dir = dir(directoryId);
        check(query.getEntityDescriptor(), EntityDescriptor.group());
        // As with users, the search restriction and start index are ignored, so every group of the
        // directory comes back, ordered by lowercase name, up to the maximum, unlike Crowd, which
        // filters by the restriction and skips to the start index.
        return limit(dir.groups.values().stream().map(group -> group.name), query.getReturnType(),
                name -> new GroupSnapshot(directoryId, dir.groups.get(key(name))), query.getMaxResults());
    }

    @Override
    public synchronized Group addGroup(long directoryId, GroupTemplate template)
            throws DirectoryNotFoundException, DirectoryPermissionException, InvalidGroupException {
        Dir dir = writable(directoryId, OperationType.CREATE_GROUP);
        if (dir.groups.containsKey(key(template.getName()))) {
            throw new InvalidGroupException("Group " + template.getName() + " exists in directory " + directoryId);
        }
        GroupRec group = new GroupRec(template.getName());
        dir.groups.put(key(group.name), group);
        return new GroupSnapshot(directoryId, group);
    }

    @Override
    public synchronized void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException {
        store(group(writable(directoryId, OperationType.UPDATE_GROUP_ATTRIBUTE), groupName).attributes, attributes);
    }

    @Override
    public synchronized void removeGroup(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException {
        Dir dir = writable(directoryId, OperationType.DELETE_GROUP);
        group(dir, groupName);
        dir.groups.remove(key(groupName));
        dir.users.values().forEach(user -> user.groups.remove(key(groupName)));
        dir.groups.values().forEach(group -> group.parents.remove(key(groupName)));
    }

    // DirectoryManager: memberships

    @Override
    public synchronized boolean isUserDirectGroupMember(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException {
        UserRec user = dir(directoryId).users.get(key(username));
        return user != null && user.groups.contains(key(groupName));
    }

    @Override
    public synchronized boolean isGroupDirectGroupMember(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException {
        GroupRec child = dir(directoryId).groups.get(key(childGroup));
        return child != null && child.parents.contains(key(parentGroup));
    }

    @Override
    public synchronized void addUserToGroup(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            DirectoryPermissionException {
        Dir dir = writable(directoryId, OperationType.UPDATE_GROUP);
        user(dir, username).groups.add(group(dir, groupName).key());
    }

    @Override
    public synchronized void removeUserFromGroup(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            DirectoryPermissionException {
        Dir dir = writable(directoryId, OperationType.UPDATE_GROUP);
        // A user who is not a member of the group is left unchanged without any error, where Crowd
        // throws MembershipNotFoundException.
        user(dir, username).groups.remove(group(dir, groupName).key());
    }

    @Override
    public synchronized void addGroupToGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException {
        Dir dir = writable(directoryId, OperationType.UPDATE_GROUP);
        group(dir, childGroup).parents.add(group(dir, parentGroup).key());
    }

    @Override
    public synchronized void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException {
        Dir dir = writable(directoryId, OperationType.UPDATE_GROUP);
        // A child that is not a direct member of the parent is left unchanged without any error,
        // where Crowd throws MembershipNotFoundException.
        group(dir, childGroup).parents.remove(group(dir, parentGroup).key());
    }

    @Override
    public synchronized <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException {
        Dir dir = dir(directoryId);
        String match = key(query.getEntityNameToMatch());
        boolean returnUsers = query.getEntityToReturn() == EntityDescriptor.user();
        Stream<String> names;
        if (!query.isFindChildren()) {
            check(query.getEntityToReturn(), EntityDescriptor.group());
            Set<String> parents = query.getEntityToMatch() == EntityDescriptor.user()
                    ? dir.users.containsKey(match) ? dir.users.get(match).groups : Set.of()
                    : dir.groups.containsKey(match) ? dir.groups.get(match).parents : Set.of();
            names = parents.stream().map(parent -> dir.groups.get(parent).name);
        } else {
            check(query.getEntityToMatch(), EntityDescriptor.group());
            names = returnUsers
                    ? dir.users.values().stream().filter(user -> user.groups.contains(match)).map(user -> user.name)
                    : dir.groups.values().stream().filter(group -> group.parents.contains(match)).map(group -> group.name);
        }
        // The start index of the membership query is ignored, so results always begin with the
        // first name in case-insensitive order, unlike Crowd, which skips to the start index.
        return limit(names.sorted(String.CASE_INSENSITIVE_ORDER), query.getReturnType(), name -> returnUsers
                ? new UserSnapshot(directoryId, dir.users.get(key(name)))
                : new GroupSnapshot(directoryId, dir.groups.get(key(name))), query.getMaxResults());
    }

    // internals

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Nullable
    private Dir find(long directoryId) {
        return directories.stream().filter(dir -> dir.id() == directoryId).findFirst().orElse(null);
    }

    private Dir dir(long directoryId) throws DirectoryNotFoundException {
        Dir dir = find(directoryId);
        if (dir == null) {
            throw new DirectoryNotFoundException("No directory " + directoryId);
        }
        return dir;
    }

    private Dir writable(long directoryId, OperationType operation) throws DirectoryNotFoundException,
            DirectoryPermissionException {
        Dir dir = dir(directoryId);
        if (!dir.directory.getAllowedOperations().contains(operation)) {
            throw new DirectoryPermissionException("Directory " + directoryId + " does not allow " + operation);
        }
        return dir;
    }

    private static UserRec user(Dir dir, String username) throws UserNotFoundException {
        UserRec user = dir.users.get(key(username));
        if (user == null) {
            throw new UserNotFoundException("No user " + username + " in directory " + dir.id());
        }
        return user;
    }

    private static GroupRec group(Dir dir, String groupName) throws GroupNotFoundException {
        GroupRec group = dir.groups.get(key(groupName));
        if (group == null) {
            throw new GroupNotFoundException("No group " + groupName + " in directory " + dir.id());
        }
        return group;
    }

    private static void check(EntityDescriptor actual, EntityDescriptor expected) throws OperationFailedException {
        if (actual != expected) {
            throw new OperationFailedException("The stand-in answers no query for " + actual + " here");
        }
    }

    private static void store(Map<String, Set<String>> target, Map<String, Set<String>> attributes) {
        attributes.forEach((name, values) -> target.put(name, Set.copyOf(values)));
    }

    /** Names or entities (by the return type), at most {@code max} of them (-1: all). */
    @SuppressWarnings("unchecked")
    private static <T> List<T> limit(Stream<String> names, Class<T> returnType,
            Function<String, Object> entity, int max) {
        Stream<Object> result = returnType == String.class ? names.map(name -> name) : names.map(entity);
        return (List<T>) (max < 0 ? result : result.limit(max)).collect(Collectors.toList());
    }

    @Nullable
    private static String first(@Nullable Set<String> values) {
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    private static final class Dir {
        private Directory directory;
        private final Map<String, UserRec> users = new TreeMap<>();
        private final Map<String, GroupRec> groups = new TreeMap<>();

        Dir(Directory directory) {
            this.directory = directory;
        }

        long id() {
            return directory.getId();
        }
    }

    private static final class UserRec {
        private String name;
        private final String password;
        private String displayName;
        private String email = "";
        private boolean active = true;
        private String externalId;
        private final Map<String, Set<String>> attributes = new TreeMap<>();
        /** Keys of the groups the user is a direct member of. */
        private final Set<String> groups = new TreeSet<>();

        UserRec(String name, String password) {
            this.name = name;
            this.password = password;
            this.displayName = name;
        }

        void set(UserTemplate template) {
            displayName = template.getDisplayName();
            email = template.getEmailAddress() == null ? "" : template.getEmailAddress();
            active = template.isActive();
            if (template.getExternalId() != null) {
                externalId = template.getExternalId();
            }
        }
    }

    private static final class GroupRec {
        private final String name;
        private final Map<String, Set<String>> attributes = new TreeMap<>();
        /** Keys of the groups this group is a direct member of. */
        private final Set<String> parents = new TreeSet<>();

        GroupRec(String name) {
            this.name = name;
        }

        String key() {
            return StandinCrowd.key(name);
        }
    }

    /** An unchangeable copy of a user, for both the embedded and the model API. */
    private static final class UserSnapshot implements UserWithAttributes,
            com.atlassian.crowd.embedded.api.UserWithAttributes {
        private final long directoryId;
        private final String name;
        private final String displayName;
        private final String email;
        private final boolean active;
        private final String externalId;
        private final Map<String, Set<String>> attributes;

        UserSnapshot(long directoryId, UserRec user) {
            this.directoryId = directoryId;
            name = user.name;
            displayName = user.displayName;
            email = user.email;
            active = user.active;
            externalId = user.externalId;
            attributes = Map.copyOf(user.attributes);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return email;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public String getExternalId() {
            return externalId;
        }

        @Nullable
        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }

        @Nullable
        @Override
        public String getValue(String key) {
            return first(attributes.get(key));
        }

        @Override
        public Set<String> getKeys() {
            return attributes.keySet();
        }
    }

    /** An unchangeable copy of a group. */
    private static final class GroupSnapshot implements GroupWithAttributes {
        private final long directoryId;
        private final String name;
        private final Map<String, Set<String>> attributes;

        GroupSnapshot(long directoryId, GroupRec group) {
            this.directoryId = directoryId;
            name = group.name;
            attributes = Map.copyOf(group.attributes);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Nullable
        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }

        @Nullable
        @Override
        public String getValue(String key) {
            return first(attributes.get(key));
        }

        @Override
        public Set<String> getKeys() {
            return attributes.keySet();
        }
    }
}
