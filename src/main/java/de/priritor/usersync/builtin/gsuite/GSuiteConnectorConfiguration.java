package de.priritor.usersync.builtin.gsuite;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;
import de.priritor.usersync.spi.ProfilePictureCapableConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Configuration of the Google Cloud Identity connector: the OAuth client, Google's OAuth and Directory API
 * endpoints (settings, so that a run can point them elsewhere) and the customer whose users are read.
 */
@JsonDeserialize(as = GSuiteConnectorConfigurationImpl.class)
public interface GSuiteConnectorConfiguration extends OAuthConnectorConfiguration, ProfilePictureCapableConnectorConfiguration {
    /** Google's OAuth authorize endpoint. */
    @Nonnull
    String getAuthorizeUrl();

    /** Google's OAuth token endpoint. */
    @Nonnull
    String getTokenUrl();

    /** Base URL of the Admin SDK, without {@code /admin/directory/v1}. */
    @Nonnull
    String getDirectoryEndpoint();

    /** The customer id for listing users; {@code my_customer} is the account of the authorizing administrator. */
    @Nonnull
    String getCustomer();
}
