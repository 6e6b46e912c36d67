// Stand-in for the Atlassian host API: Confluence's ConfluenceAccessManager of the stand-in host.
package standin;

import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.ConfluenceUser;

import javax.annotation.Nullable;

/** Confluence's {@link ConfluenceAccessManager} of the stand-in host: every active user of the store is licensed. */
public class StandinConfluenceAccessManager implements ConfluenceAccessManager {

    private final StandinUsers users;

    public StandinConfluenceAccessManager(StandinUsers users) {
        this.users = users;
    }

    @Override
    public AccessStatus getUserAccessStatus(@Nullable ConfluenceUser user) {
        StandinUsers.User stored = user == null ? null : users.getUser(user.getKey().getStringValue());
        return stored != null && stored.active() ? AccessStatus.LICENSED_ACCESS : AccessStatus.NO_ACCESS;
    }
}
