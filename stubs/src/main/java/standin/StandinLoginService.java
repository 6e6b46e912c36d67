// Stand-in for the Atlassian host API: Jira's login service of the stand-in host.
package standin;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Jira's login records on the stand-in host, in memory: {@link #recordLogin} counts a user's login; a user never
 * recorded has no count (a first login).
 */
public class StandinLoginService implements LoginService {

    private final Map<String, Long> counts = new ConcurrentHashMap<>();

    @Override
    public LoginInfo getLoginInfo(String userName) {
        Long count = userName == null ? null : counts.get(userName.toLowerCase());
        return () -> count;
    }

    @Override
    public void updateLastLoginTime(com.atlassian.jira.user.ApplicationUser user) {
        recordLogin(user.getUsername());
    }

    @Override
    public void resetFailedLoginCount(com.atlassian.jira.user.ApplicationUser user) {
    }

    /** Counts a successful login of the user. */
    public void recordLogin(String userName) {
        counts.merge(userName.toLowerCase(), 1L, Long::sum);
    }
}
