/*
 * Sends authorized GET requests for HTTP-backed connectors and retries them after authentication,
 * rate-limit and server failures. The public performGetRequest overloads fill in defaults and hand
 * off to a private recursive method. That method adds an Authorization header from
 * getAuthorizationHeaderValue, inspects the status code and calls itself with retryCount raised by
 * one. A 401 or 403 triggers reauthenticateConnector once, 429 goes through
 * applyRateLimitRulesAndWait, and 500 or above goes through applyExponentialBackoffAndWait, which
 * sleeps, or throws once retryCount reaches maxRetries. Retry failures come back as a
 * ResponseWrapper carrying an error message or exception.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHTTPConnector<T extends HTTPConnectorConfiguration> extends AbstractConnector<T> {
    @Nonnull protected static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    @Nonnull private static final Logger logger = LoggerFactory.getLogger(AbstractHTTPConnector.class);
    private static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;
    @Nonnull protected final HTTPWrapper httpWrapper;

    /**
     * Supplies the 0 to 999 ms of jitter added to each backoff wait.
     */
    @Nonnull private final Random random = new SecureRandom();

    protected AbstractHTTPConnector(@Nonnull final ConnectorService connectorService,
                                    @Nonnull final AtlasUserAdapter atlasUserAdapter,
                                    @Nonnull final T configuration,
                                    final boolean newConnector,
                                    final long lastUpdated,
                                    @Nullable final String pathToAttributeMappingTemplate
    ) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);
        // Timeouts and log level are read from the configuration once, here at construction.
        httpWrapper = new HTTPWrapper(configuration.getConnectTimeout(), configuration.getReadTimeout(), configuration.getHttpLogLevel());
    }

    @Override
    public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    @Nonnull
    protected ResponseWrapper performGetRequest(@Nonnull final String url, @Nonnull SyncStatusFacade syncStatusFacade) {
        // Defaults to rate-limit rules and retries both switched on.
        return performGetRequest(url, true, true, syncStatusFacade);
    }

    @SuppressWarnings("SameParameterValue")
    @Nonnull
    protected ResponseWrapper performGetRequest(@Nonnull final String url, final boolean applyRateLimitRules, @Nonnull SyncStatusFacade syncStatusFacade) {
        return performGetRequest(url, applyRateLimitRules, true, syncStatusFacade);
    }

    @Nonnull
    protected ResponseWrapper performGetRequest(@Nonnull final String url, final boolean applyRateLimitRules, final boolean retryRequestOnError, @Nonnull SyncStatusFacade syncStatusFacade) {
        // Turning retries off gives a budget of zero, so the first 429 or 5xx response ends in a
        // failed ResponseWrapper without waiting. The single reauthentication on 401 or 403 still
        // happens, because that path never checks maxRetries.
        return performGetRequest(url, applyRateLimitRules, 0, retryRequestOnError ? configuration.getMaxRetries() : 0, syncStatusFacade);
    }

    @Nonnull
    private ResponseWrapper performGetRequest(@Nonnull final String url, final boolean applyRateLimitRules, final int retryCount, int maxRetries, @Nonnull SyncStatusFacade syncStatusFacade) {
        // The header value is fetched anew on every attempt, so a token refreshed by
        // reauthenticateConnector is used by the recursive retry.
        final ResponseWrapper responseWrapper = httpWrapper.get(url, Collections.singletonMap(HEADER_KEY_AUTHORIZATION, getAuthorizationHeaderValue()));

        if (responseWrapper.getCode() == 401 || responseWrapper.getCode() == 403) {
            // retryCount above zero also covers a 401 or 403 that arrives after a 429 or 5xx
            // retry; that response is returned without any reauthentication.
            if (retryCount > 0) { // ... we already reauthenticated once, seems we have an invalid permissions. Abort here.
                if (responseWrapper.getCode() == 401) {
                    responseWrapper.setErrorMessage("Backend returned status 401 Unauthorized. Please check if your credentials are still valid.");
                }

                if (responseWrapper.getCode() == 403) {
                    responseWrapper.setErrorMessage("Backend returned status 403 Forbidden. You're not authorized to request this resource.");
                }

                return responseWrapper;
            }

            if (!reauthenticateConnector()) {
                responseWrapper.setErrorMessage("Unable to reauthenticate connector.");
                return responseWrapper;
            }

            // Reauthentication uses up one step of retryCount, so a later backoff starts at the
            // longer wait (retryCount 1 waits 4000 to 4999 ms) and one fewer wait remains.
            return performGetRequest(url, applyRateLimitRules, retryCount + 1, maxRetries, syncStatusFacade);
        }

        if (responseWrapper.getCode() == HTTP_STATUS_TOO_MANY_REQUESTS) {
            try {
                applyRateLimitRulesAndWait(responseWrapper, retryCount, maxRetries, syncStatusFacade);
            } catch (RequestFailedException e) {
                // Waiting failed because the budget is spent or the thread was interrupted; the
                // exception is wrapped so callers inspect the response instead of catching.
                return new ResponseWrapper(e);
            }
            return performGetRequest(url, applyRateLimitRules, retryCount + 1, maxRetries, syncStatusFacade);
        }

        if (responseWrapper.getCode() >= 500) {
            try {
                applyExponentialBackoffAndWait(retryCount, maxRetries, syncStatusFacade);
            } catch (RequestFailedException e) {
                return new ResponseWrapper(e);
            }
            return performGetRequest(url, applyRateLimitRules, retryCount + 1, maxRetries, syncStatusFacade);
        }

        // Every other status, including other 4xx codes and 2xx or 3xx, is returned as received.
        return responseWrapper;
    }

    /**
     * A false result stops the retry; the caller then returns the 401 or 403 response with an
     * error message.
     */
    protected abstract boolean reauthenticateConnector();

    /**
     * Overridable hook for 429 responses; this base version ignores the response and uses plain
     * exponential backoff.
     */
    protected void applyRateLimitRulesAndWait(@Nonnull final ResponseWrapper responseWrapper, int retryCount, int maxRetries, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        applyExponentialBackoffAndWait(retryCount, maxRetries, syncStatusFacade);
    }

    protected void applyExponentialBackoffAndWait(final int retryCount, int maxRetries, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        // With the default budget of 5, waits happen at retryCount 0 through 4, and the sixth
        // failing attempt throws.
        if (retryCount >= maxRetries) {
            throw new RequestFailedException("Request failed after max retries"); // Never retry endlessly...
        }

        try {
            // The base wait doubles per attempt, plus up to 999 ms of jitter: retryCount 0 waits
            // 2000 to 2999 ms, retryCount 2 waits 8000 to 8999 ms, and retryCount 4 waits 32000 to
            // 32999 ms.
            final double waitingTimeInMilliseconds = Math.pow(2.0d, retryCount + 1) * 1000.0d + random.nextInt(1000);
            syncStatusFacade.add("Retry request after " + waitingTimeInMilliseconds + " ms.", SyncStatusFacade.LogLevel.DEBUG, logger);
            Thread.sleep((long) (waitingTimeInMilliseconds));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore interrupted state...
            throw new RequestFailedException("Request retryRequestOnError interrupted: " + e.getMessage(), e);
        }
    }

    /**
     * The full value of the Authorization header, scheme included; it is read again before every
     * attempt.
     */
    @Nonnull
    protected abstract String getAuthorizationHeaderValue();
}
