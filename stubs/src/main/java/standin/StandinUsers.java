// Stand-in for the Atlassian host API: the host's users and groups as SAL and Confluence read them, over Crowd.
package standin;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The users of the stand-in host, kept in {@link StandinCrowd}: a name is the user of the first active directory
 * holding it, as Crowd has it. New users go to the internal directory, changes to the directory of the user. The
 * host starts with the system administrator {@code admin} / {@code admin} in the group
 * {@value #SYSTEM_ADMINISTRATORS}. Names are case-insensitive; a user's key is their name in lower case.
 */
public class StandinUsers {

    public static final String SYSTEM_ADMINISTRATORS = "system-administrators";

    /** A user as read; changes go through {@link StandinUsers}. */
    public record User(String name, String password, String fullName, String email, boolean active, Set<String> groups) {

        /** The user key: the name in lower case. */
        public String key() {
            // Keys here are lower-cased names, whereas Jira and Confluence give new users
            // generated keys that differ from their names.
            return name.toLowerCase(Locale.ROOT);
        }
    }

    private final StandinCrowd crowd;

    public StandinUsers(StandinCrowd crowd) {
        this.crowd = crowd;
    }

    /** Adds (or replaces) an active user of the internal directory in the groups, e-mail {@code name@localhost}. */
    public synchronized User addUser(String name, String password, String... groups) {
        Objects.requireNonNull(password, "password");
        long directoryId = StandinCrowd.INTERNAL_DIRECTORY_ID;
        call(() -> {
            if (crowd.searchUsers(directoryId, QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                    .returningAtMost(EntityQuery.ALL_RESULTS)).stream().anyMatch(name::equalsIgnoreCase)) {
                crowd.removeUser(directoryId, name);
            }
            UserTemplate template = new UserTemplate(name, directoryId);
            template.setEmailAddress(name + "@localhost");
            crowd.addUser(directoryId, template, PasswordCredential.unencrypted(password));
            return null;
        });
        setGroups(name, groups);
        return getUser(name);
    }

    /** Sets the user's groups, replacing those they had; missing groups are added to the user's directory. */
    public synchronized void setGroups(String name, String... groups) {
        UserWithAttributes user = existing(name);
        long directoryId = user.getDirectoryId();
        Set<String> wanted = new HashSet<>();
        call(() -> {
            for (String group : groups) {
                wanted.add(group.toLowerCase(Locale.ROOT));
                try {
                    crowd.addGroup(directoryId, new GroupTemplate(group, directoryId));
                } catch (InvalidGroupException exists) {
                    // the group is there
                }
                crowd.addUserToGroup(directoryId, user.getName(), group);
            }
            for (String group : groupsOf(user)) {
                if (!wanted.contains(group.toLowerCase(Locale.ROOT))) {
                    crowd.removeUserFromGroup(directoryId, user.getName(), group);
                }
            }
            return null;
        });
    }

    public synchronized void setActive(String name, boolean active) {
        UserTemplate template = new UserTemplate(call(() -> crowd.findUserWithAttributesByName(
                existing(name).getDirectoryId(), name)));
        template.setActive(active);
        call(() -> crowd.updateUser(template.getDirectoryId(), template));
    }

    public synchronized void setDetails(String name, String fullName, String email) {
        UserTemplate template = new UserTemplate(call(() -> crowd.findUserWithAttributesByName(
                existing(name).getDirectoryId(), name)));
        template.setDisplayName(fullName);
        template.setEmailAddress(email);
        call(() -> crowd.updateUser(template.getDirectoryId(), template));
    }

    public synchronized void removeUser(String name) {
        UserWithAttributes user = crowd.getUserWithAttributes(name);
        if (user != null) {
            call(() -> {
                crowd.removeUser(user.getDirectoryId(), name);
                return null;
            });
        }
    }

    /** The user with the name or key, or {@code null}. */
    @Nullable
    public synchronized User getUser(@Nullable String nameOrKey) {
        UserWithAttributes user = nameOrKey == null ? null : crowd.getUserWithAttributes(nameOrKey);
        return user == null ? null : new User(user.getName(), crowd.password(user.getDirectoryId(), user.getName()),
                user.getDisplayName(), user.getEmailAddress(), user.isActive(), Set.copyOf(groupsOf(user)));
    }

    /** The user if they are active and the password is theirs, else {@code null}. */
    @Nullable
    public User authenticate(@Nullable String name, @Nullable String password) {
        User user = getUser(name);
        return user != null && user.active() && user.password().equals(password) ? user : null;
    }

    private UserWithAttributes existing(String name) {
        UserWithAttributes user = crowd.getUserWithAttributes(name);
        if (user == null) {
            throw new IllegalArgumentException("No user " + name);
        }
        return user;
    }

    private List<String> groupsOf(UserWithAttributes user) {
        return call(() -> crowd.searchDirectGroupRelationships(user.getDirectoryId(),
                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user())
                        .withName(user.getName()).returningAtMost(EntityQuery.ALL_RESULTS)));
    }

    private interface CrowdCall<T> {
        T call() throws CrowdException;
    }

    private static <T> T call(CrowdCall<T> call) {
        try {
            return call.call();
        } catch (CrowdException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
