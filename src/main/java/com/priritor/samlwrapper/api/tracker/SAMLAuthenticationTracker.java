package com.priritor.samlwrapper.api.tracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Records the steps of one login so that they can be looked up later.
 */
public interface SAMLAuthenticationTracker {

    /** The level of a recorded step. */
    enum Level {
        TRACE, DEBUG, INFO, WARNING, ERROR;

        /** Logs the text at this level. */
        public void log(@Nonnull Logger logger, @Nonnull String text, @Nullable Throwable throwable) {
            switch (this) {
                case ERROR:
                    logger.error(text, throwable);
                    break;
                case WARNING:
                    logger.warn(text, throwable);
                    break;
                case INFO:
                    logger.info(text, throwable);
                    break;
                case DEBUG:
                    logger.debug(text, throwable);
                    break;
                default:
                    logger.trace(text, throwable);
            }
        }
    }

    /** The state of a login. */
    enum Status {
        NEW, IN_PROGRESS, LOGGED_IN, LOGGED_OUT, FAILED, ERROR, REAUTHENTICATED
    }

    /** The state of the SAML (or OIDC) exchange of a login. */
    enum SamlStatus {
        NEW, RECEIVED_RESPONSE
    }

    /** The state of a single logout. */
    enum SingleLogoutStatus {
        NONE
    }

    /** The ID users and administrators find the tracker by; null for a tracker that is not kept. */
    @Nullable
    default String getTrackerId() {
        return null;
    }

    /** The user name of the login, once known; null before, or for a tracker that is not kept. */
    @Nullable
    default String getUserId() {
        return null;
    }

    /**
     * Records a step and logs it with the logger (SLF4J format; a last Throwable argument is logged as such).
     */
    void add(@Nonnull Logger logger, @Nonnull Level level, @Nonnull String format, Object... arguments);
}
