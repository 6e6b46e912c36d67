// Stand-in for the Atlassian host API: the host's users and groups, in memory (SAL and Confluence read them).
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * The users of the stand-in host, in memory. It starts with the system administrator {@code admin} / {@code admin}
 * in the group {@value #SYSTEM_ADMINISTRATORS} and nothing else. Names are case-insensitive; a user's key is
 * their name in lower case.
 */
public class StandinUsers {

    public static final String SYSTEM_ADMINISTRATORS = "system-administrators";

    /** A user; changes replace the record. */
    public record User(String name, String password, String fullName, String email, boolean active, Set<String> groups) {

        /** The user key: the name in lower case. */
        public String key() {
            return keyOf(name);
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();

    public StandinUsers() {
        addUser("admin", "admin", SYSTEM_ADMINISTRATORS);
        setDetails("admin", "Administrator", "admin@localhost");
    }

    /** Adds (or replaces) an active user in the groups, named {@code name}, e-mail {@code name@localhost}. */
    public User addUser(String name, String password, String... groups) {
        User user = new User(name, Objects.requireNonNull(password, "password"), name, name + "@localhost", true, Set.of(groups));
        users.put(keyOf(name), user);
        return user;
    }

    /** Sets the user's groups, replacing those they had. */
    public void setGroups(String name, String... groups) {
        update(name, u -> new User(u.name(), u.password(), u.fullName(), u.email(), u.active(), Set.of(groups)));
    }

    public void setActive(String name, boolean active) {
        update(name, u -> new User(u.name(), u.password(), u.fullName(), u.email(), active, u.groups()));
    }

    public void setDetails(String name, String fullName, String email) {
        update(name, u -> new User(u.name(), u.password(), fullName, email, u.active(), u.groups()));
    }

    public void removeUser(String name) {
        users.remove(keyOf(name));
    }

    /** The user with the name or key, or {@code null}. */
    @Nullable
    public User getUser(@Nullable String nameOrKey) {
        return nameOrKey == null ? null : users.get(keyOf(nameOrKey));
    }

    /** The user if they are active and the password is theirs, else {@code null}. */
    @Nullable
    public User authenticate(@Nullable String name, @Nullable String password) {
        User user = getUser(name);
        return user != null && user.active() && user.password().equals(password) ? user : null;
    }

    private void update(String name, UnaryOperator<User> change) {
        if (users.computeIfPresent(keyOf(name), (key, user) -> change.apply(user)) == null) {
            throw new IllegalArgumentException("No user " + name);
        }
    }

    private static String keyOf(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
