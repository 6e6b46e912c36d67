/*
 * Describes the read-only settings of a connector that reaches a directory through OAuth: grant
 * type, login and graph endpoints, tenant, scopes, API version, which group kinds and extra user
 * data to fetch, and profile picture size. Jackson deserializes this interface as
 * AzureConnectorConfigurationImpl.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;
import de.priritor.usersync.spi.ProfilePictureCapableConnectorConfiguration;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

@JsonDeserialize(as = AzureConnectorConfigurationImpl.class)
public interface AzureConnectorConfiguration extends OAuthConnectorConfiguration, ProfilePictureCapableConnectorConfiguration {
    @Nonnull
    GrantType getGrantType();

    @Nonnull
    String getAzureEndpoint();

    @Nonnull
    String getGraphEndpoint();

    @Nonnull
    String getDirectoryTenantId();

    @Nonnull
    Set<String> getScope();

    @Nonnull
    APIVersion getApiVersion();

    boolean isFetchGroupMemberships();

    boolean isFetchSecurityGroups();

    boolean isFetchMailEnabledSecurityGroups();

    boolean isFetchDistributionGroups();

    boolean isFetchOffice365GroupsSecurityEnabled();

    boolean isFetchOffice365GroupsNonSecurityEnabled();

    boolean isFetchManager();

    @Nonnull
    String getProfilePictureSize();

    @Nonnull
    List<String> getAdditionalAzureAttributes();

    /**
     * The implementation derives this value from the five group-kind flags; it is not stored.
     */
    boolean isGroupSyncDisabled();

    boolean isAddGroupOnPremisesSamAccountNameToUser();

    enum APIVersion {
        /**
         * Each constant carries the path segment that getUrlPart returns, for example "beta" for
         * BETA.
         */
        V1_0("v1.0"), BETA("beta");

        private final String urlPart;

        APIVersion(final String urlPart) {
            this.urlPart = urlPart;
        }

        public String getUrlPart() {
            return urlPart;
        }
    }

    enum GrantType {
        CLIENT_CREDENTIALS, AUTHORIZATION_CODE,
    }
}
