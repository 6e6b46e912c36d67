// Stand-in for the Atlassian host API: Confluence's UserAccessor of the stand-in host.
package standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;

import javax.annotation.Nullable;

/** Confluence's {@link UserAccessor} of the stand-in host, over {@link StandinUsers}. */
public class StandinUserAccessor implements UserAccessor {

    private final StandinUsers users;

    public StandinUserAccessor(StandinUsers users) {
        this.users = users;
    }

    @Nullable
    @Override
    public ConfluenceUser getUserByKey(@Nullable UserKey key) {
        StandinUsers.User user = key == null ? null : users.getUser(key.getStringValue());
        return user == null ? null : new User(new UserKey(user.key()), user.name());
    }

    /** A Confluence user of the store. */
    record User(UserKey key, String name) implements ConfluenceUser {

        @Override
        public UserKey getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
