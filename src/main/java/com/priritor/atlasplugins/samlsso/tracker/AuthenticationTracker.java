package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The record of one SSO login (SAML, OIDC or OAuth 2).
 */
public interface AuthenticationTracker extends SAMLAuthenticationTracker {

    /** The PKCE code verifier sent with the login, if any. */
    @Nullable
    String getCodeVerifier();

    void setCodeVerifier(@Nullable String codeVerifier);

    /** A tracker that only logs and keeps nothing, e.g. for tests of the IdP selection. */
    @Nonnull
    static AuthenticationTracker createDummy() {
        return new LoggingOnly();
    }

    /** The tracker of {@link #createDummy()}: logs each step, keeps the code verifier in memory. */
    final class LoggingOnly implements AuthenticationTracker {
        private String codeVerifier;

        private LoggingOnly() {
        }

        @Override
        public void add(@Nonnull Logger logger, @Nonnull Level level, @Nonnull String format, Object... arguments) {
            var message = MessageFormatter.arrayFormat(format, arguments);
            switch (level) {
                case ERROR:
                    logger.error(message.getMessage(), message.getThrowable());
                    break;
                case WARNING:
                    logger.warn(message.getMessage(), message.getThrowable());
                    break;
                case INFO:
                    logger.info(message.getMessage(), message.getThrowable());
                    break;
                case DEBUG:
                    logger.debug(message.getMessage(), message.getThrowable());
                    break;
                default:
                    logger.trace(message.getMessage(), message.getThrowable());
            }
        }

        @Nullable
        @Override
        public String getCodeVerifier() {
            return codeVerifier;
        }

        @Override
        public void setCodeVerifier(@Nullable String codeVerifier) {
            this.codeVerifier = codeVerifier;
        }
    }
}
