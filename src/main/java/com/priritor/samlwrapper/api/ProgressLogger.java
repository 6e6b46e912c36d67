package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the steps of a login on its tracker (or only in the log when there is none).
 */
public final class ProgressLogger {

    private static final Logger logger = LoggerFactory.getLogger(ProgressLogger.class);

    private ProgressLogger() {
    }

    public static void log(@Nonnull String message, @Nullable SAMLAuthenticationTracker tracker) {
        if (tracker == null) {
            logger.info(message);
        } else {
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "{}", message);
        }
    }
}
