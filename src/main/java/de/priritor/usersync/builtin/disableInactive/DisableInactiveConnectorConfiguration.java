/*
 * Settings for the inactive-user connector: a last-login limit kept as a string, flags for
 * last-login disabling and for users without a timestamp, and group whitelist and disable lists.
 * Jackson builds it as DisableInactiveConnectorConfigurationImpl.
 */
package de.priritor.usersync.builtin.disableInactive;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.List;

import javax.annotation.Nonnull;

@JsonDeserialize(as = DisableInactiveConnectorConfigurationImpl.class)
public interface DisableInactiveConnectorConfiguration extends ConnectorConfiguration {

    @Nonnull
    String getMaxDurationSinceLastLogin();

    boolean isDisableUsersWithoutTimestamp();

    boolean isDisableByLastLoginEnabled();

    List<String> getGroupWhitelist();

    List<String> getGroupsToDisable();
}
