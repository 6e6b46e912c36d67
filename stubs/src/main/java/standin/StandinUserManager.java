// Stand-in for the Atlassian host API: SAL UserManager of the stand-in host.
package standin;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * SAL {@link UserManager} of the stand-in host, over {@link StandinUsers}. The user of a request is the session's
 * user (Seraph's session attribute {@value #SESSION_USER}: the user name as a String, or a {@link Principal} of
 * that name) if they are an active user, else the user of the request's HTTP basic auth if active and the password
 * is right, else none. Admins are members of "administrators", "system-administrators" or the product's
 * administrators group; system admins are members of "system-administrators".
 */
public class StandinUserManager implements UserManager {

    /** Seraph's session attribute of the logged-in user; the stand-in keeps the user name (or a Principal) in it. */
    public static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private final StandinUsers users;
    private final Set<String> adminGroups;

    /**
     * Admin here means membership in fixed group names, whereas in Jira and Confluence it follows
     * the global permissions granted to the user's groups.
     */
    public StandinUserManager(String product, StandinUsers users) {
        this.users = users;
        switch (product) {
            case "jira":
                adminGroups = Set.of("administrators", StandinUsers.SYSTEM_ADMINISTRATORS, "jira-administrators");
                break;
            case "confluence":
                adminGroups = Set.of("administrators", StandinUsers.SYSTEM_ADMINISTRATORS, "confluence-administrators");
                break;
            default:
                adminGroups = Set.of("administrators", StandinUsers.SYSTEM_ADMINISTRATORS);
        }
    }

    /** How a request is authenticated: its user, and whether by HTTP basic auth (else by the session). */
    record Authentication(StandinUsers.User user, boolean basicAuth) {
    }

    @Nullable
    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        Authentication authentication = authenticate(request);
        return authentication == null ? null : new Profile(authentication.user());
    }

    @Nullable
    @Override
    public UserProfile getUserProfile(@Nullable String username) {
        StandinUsers.User user = users.getUser(username);
        return user == null ? null : new Profile(user);
    }

    @Override
    public boolean isAdmin(@Nullable UserKey userKey) {
        return adminGroups.stream().anyMatch(group -> isUserInGroup(userKey, group));
    }

    @Override
    public boolean isSystemAdmin(@Nullable UserKey userKey) {
        return isUserInGroup(userKey, StandinUsers.SYSTEM_ADMINISTRATORS);
    }

    @Override
    public boolean isUserInGroup(@Nullable UserKey userKey, @Nullable String group) {
        StandinUsers.User user = userKey == null ? null : users.getUser(userKey.getStringValue());
        return user != null && user.groups().stream().anyMatch(g -> g.equalsIgnoreCase(group));
    }

    /** The request's user and how they are authenticated, or {@code null}; see the class comment. */
    @Nullable
    Authentication authenticate(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object sessionUser = session == null ? null : session.getAttribute(SESSION_USER);
        if (sessionUser != null) {
            String name = sessionUser instanceof Principal ? ((Principal) sessionUser).getName() : sessionUser.toString();
            StandinUsers.User user = users.getUser(name);
            if (user != null && user.active()) {
                return new Authentication(user, false);
            }
        }
        // Here the manager checks basic auth itself, whereas in the hosts SAL reports the user
        // that their login filters have already authenticated.
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        StandinUsers.User user = colon < 0 ? null
                : users.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
        return user == null ? null : new Authentication(user, true);
    }

    private static final class Profile implements UserProfile {

        private final String username;
        private final UserKey userKey;

        Profile(StandinUsers.User user) {
            this.username = user.name();
            this.userKey = new UserKey(user.key());
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public UserKey getUserKey() {
            return userKey;
        }

        @Override
        public String toString() {
            return username;
        }
    }
}
