package de.priritor.usersync.spi;

import javax.annotation.Nonnull;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Configuration of a connector that reads its users over HTTP: timeouts, HTTP logging and retries.
 */
public interface HTTPConnectorConfiguration extends ConnectorConfiguration {
    /** Connect timeout in seconds. */
    int getConnectTimeout();

    /** Read timeout in seconds. */
    int getReadTimeout();

    @Nonnull
    HttpLoggingInterceptor.Level getHttpLogLevel();

    /** How often a failed request (429, 5xx) is tried at most. */
    int getMaxRetries();
}
