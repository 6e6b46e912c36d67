// Stand-in for the Atlassian host API: Jira's user manager and user preferences of the stand-in host.
package standin;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;

/** Jira's users over the stand-in host's users; no user has stored preferences. */
public class StandinJiraUserManager implements UserManager, UserPreferencesManager {

    private final StandinUsers users;

    public StandinJiraUserManager(StandinUsers users) {
        this.users = users;
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        StandinUsers.User user = users.getUser(userName);
        if (user == null) {
            return null;
        }
        return new ApplicationUser() {
            public String getKey() { return user.key(); }
            public String getUsername() { return user.name(); }
            public String getName() { return user.name(); }
            public String getDisplayName() { return user.fullName(); }
            public String getEmailAddress() { return user.email(); }
            public boolean isActive() { return user.active(); }
        };
    }

    @Override
    public ExtendedPreferences getExtendedPreferences(ApplicationUser user) {
        // Every preference reads false here, whereas Jira answers with the user's stored or
        // default values.
        return key -> false;
    }
}
