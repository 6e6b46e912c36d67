package de.priritor.usersync.builtin.testconnector;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Creates fake users for the {@link TestConnector}. Every attribute is a list of values, as connectors deliver them:
 * {@code Unique_ID}, {@code USERID}, {@code FULLNAME}, {@code EMAIL}, {@code ATTRIB1..3} and {@code GROUPS}. The users
 * are the same for the same arguments (the unique id derives from the e-mail address), so repeated syncs update
 * them.
 */
public final class TestUserCreator {

    private TestUserCreator() {
    }

    /**
     * @param count how many users
     * @param groupCount over how many groups {@code testgroup0..} they are spread (each user is in one; none if 0)
     * @param emailDomain the domain of their e-mail addresses
     * @param cancelHandle stops the creation when cancelled
     * @return the users
     */
    @Nonnull
    public static ListStructuredData createFakeUsers(int count, int groupCount, @Nonnull String emailDomain, @Nonnull CancelHandle cancelHandle) {
        final ListStructuredData users = new ListStructuredData();
        for (int i = 1; i <= count && !cancelHandle.isCancelled(); i++) {
            final String userId = "testuser" + i;
            final String email = userId + "@" + emailDomain;
            final MapStructuredData user = StructuredData.create();
            user.put(TestConnector.TESTCONNECTOR_ATTRIBUTE_ID, values(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString()));
            user.put("USERID", values(userId));
            user.put("FULLNAME", values("Test User " + i));
            user.put("EMAIL", values(email));
            user.put("ATTRIB1", values("attribute 1 of " + userId));
            user.put("ATTRIB2", values("attribute 2 of " + userId));
            user.put("ATTRIB3", values("attribute 3 of " + userId));
            user.put("GROUPS", groupCount > 0 ? values("testgroup" + (i % groupCount)) : Collections.emptyList());
            users.add(user);
        }
        return users;
    }

    @Nonnull
    private static List<String> values(@Nonnull String value) {
        final List<String> values = new ArrayList<>(1);
        values.add(value);
        return values;
    }
}
