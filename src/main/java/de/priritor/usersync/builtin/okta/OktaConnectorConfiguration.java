package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.HTTPConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Configuration of the {@link OktaConnector}: the Okta domain, the API token and how the Okta API is paged and rate limited.
 */
@JsonDeserialize(as = OktaConnectorConfigurationImpl.class)
public interface OktaConnectorConfiguration extends HTTPConnectorConfiguration {
    /** The API token, sent as {@code Authorization: SSWS <token>}. */
    @Nonnull
    String getApiToken();

    /** The host name of the Okta organisation (no scheme, port or path), e.g. {@code example.okta.com}. */
    @Nonnull
    String getOktaDomain();

    /** Percentage of the rate limit used up from which the sync waits for the reset; 0 waits only on 429. */
    int getRateLimitThreshold();

    /** The {@code limit} of a page of users or groups. */
    int getPageSize();
}
