package de.priritor.usersync.builtin.keycloak;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Configuration of the {@link KeycloakConnector}: where Keycloak is, the realm, the page size and whether group paths count.
 */
@JsonDeserialize(as = KeycloakConnectorConfigurationImpl.class)
public interface KeycloakConnectorConfiguration extends OAuthConnectorConfiguration {
    /** The Keycloak base URL, e.g. {@code https://keycloak.example.com} (older versions: {@code .../auth}). */
    @Nonnull
    String getBaseUrl();

    /** The realm whose users are synced; its client authenticates by client credentials. */
    @Nonnull
    String getRealm();

    /** The {@code max} of a page of users, groups or members. */
    int getBatchSize();

    /** Whether a user's groups are all segments of the group paths (parents of nested groups too) rather than the names. */
    boolean isFetchNestedGroups();
}
