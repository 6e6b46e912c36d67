// Stand-in for the Atlassian host API: Jira's login service of the stand-in host.
package standin;

import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;

import java.util.Map;

/**
 * Jira's login records on the stand-in host, kept as Jira keeps them: the attributes {@value #LAST_LOGIN} and
 * {@value #COUNT} of the user in the Crowd stand-in; a user never recorded has no count (a first login).
 */
public class StandinLoginService implements LoginService {

    static final String LAST_LOGIN = "login.lastLoginMillis";
    static final String COUNT = "login.count";

    private final StandinCrowd crowd;

    public StandinLoginService(StandinCrowd crowd) {
        this.crowd = crowd;
    }

    @Override
    public LoginInfo getLoginInfo(String userName) {
        UserWithAttributes user = userName == null ? null : crowd.getUserWithAttributes(userName);
        String count = user == null ? null : user.getValue(COUNT);
        return () -> count == null ? null : Long.valueOf(count);
    }

    @Override
    public void updateLastLoginTime(com.atlassian.jira.user.ApplicationUser user) {
        recordLogin(user.getUsername());
    }

    @Override
    public void resetFailedLoginCount(com.atlassian.jira.user.ApplicationUser user) {
    }

    /** Records a successful login of the user: the time and one more in the count. */
    public void recordLogin(String userName) {
        Long count = getLoginInfo(userName).getLoginCount();
        crowd.recordLogin(userName, Map.of(LAST_LOGIN, String.valueOf(System.currentTimeMillis()),
                COUNT, String.valueOf(count == null ? 1 : count + 1)));
    }
}
