package com.priritor.atlasplugins.samlsso.tracker;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The tracker handed out when the repository failed: in memory, in status ERROR with the reason. */
public class ErrorAuthenticationTracker extends AuthenticationTrackerImpl {

    private static final Logger logger = LoggerFactory.getLogger(ErrorAuthenticationTracker.class);
    public static final String ERROR_TRACKER_ID = "_____ERROR_____";

    public ErrorAuthenticationTracker(@Nonnull Throwable cause) {
        this(cause.getClass().getName() + ": " + cause.getMessage());
        logger.warn("The tracker repository failed", cause);
    }

    public ErrorAuthenticationTracker(@Nonnull String message) {
        super(ERROR_TRACKER_ID);
        setStatus(Status.ERROR);
        setStatusMessage(message);
    }
}
