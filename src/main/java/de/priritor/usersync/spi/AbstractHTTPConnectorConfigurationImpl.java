/*
 * Holds the HTTP-specific connector settings on top of the shared settings of the superclass. The
 * defaults are 20 for both timeouts, logging set to NONE and 5 retries. The copy constructor and
 * the setter keep httpLogLevel non-null.
 */
package de.priritor.usersync.spi;

import de.priritor.commons.util.Elvis;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.logging.HttpLoggingInterceptor;

public abstract class AbstractHTTPConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements HTTPConnectorConfiguration {
    private int connectTimeout = 20;
    private int readTimeout = 20;
    @Nonnull
    private HttpLoggingInterceptor.Level httpLogLevel = HttpLoggingInterceptor.Level.NONE;
    /**
     * AbstractHTTPConnector reads this as the number of backoff waits allowed before a request
     * fails; zero means no waits.
     */
    private int maxRetries = 5;

    protected AbstractHTTPConnectorConfigurationImpl() {
    }

    /**
     * Copies through the setters, so a null log level from the source becomes NONE.
     */
    protected AbstractHTTPConnectorConfigurationImpl(HTTPConnectorConfiguration other) {
        super(other);
        setConnectTimeout(other.getConnectTimeout());
        setReadTimeout(other.getReadTimeout());
        setHttpLogLevel(other.getHttpLogLevel());
        setMaxRetries(other.getMaxRetries());
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @SuppressWarnings("WeakerAccess")
    public void setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    @Nonnull
    public HttpLoggingInterceptor.Level getHttpLogLevel() {
        return httpLogLevel;
    }

    @SuppressWarnings("unused")
    public void setHttpLogLevel(@Nullable HttpLoggingInterceptor.Level httpLogLevel) {
        // Null falls back to NONE, which keeps the getter's non-null promise.
        this.httpLogLevel = Elvis.ifNull(httpLogLevel, HttpLoggingInterceptor.Level.NONE);
    }

    @Override
    public int getMaxRetries() {
        return maxRetries;
    }

    @SuppressWarnings("SameParameterValue")
    public void setMaxRetries(final int maxRetries) {
        this.maxRetries = maxRetries;
    }
}
