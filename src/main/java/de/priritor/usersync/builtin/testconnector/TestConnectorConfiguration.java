package de.priritor.usersync.builtin.testconnector;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration of the {@link TestConnector}: the users as JSON, or how many fake users to create.
 */
@JsonDeserialize(as = TestConnectorConfigurationImpl.class)
public interface TestConnectorConfiguration extends ConnectorConfiguration {
    /** The users as a JSON list (or one user as an object); null or empty to create fake users. */
    @Nullable
    String getTestData();

    /** How many fake users to create. */
    int getCount();

    /** How many groups the fake users are spread over. */
    int getGroupCount();

    /** The domain of the fake users' e-mail addresses. */
    @Nonnull
    String getEmailDomain();

    /** The least time in milliseconds the sync spends on one user, to make a run last. */
    long getMinimalTimePerUser();
}
