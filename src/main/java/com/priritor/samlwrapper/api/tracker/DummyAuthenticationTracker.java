package com.priritor.samlwrapper.api.tracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * A tracker that keeps nothing, used when trackers cannot be stored: it logs each step, and the reason it stands
 * in once when made.
 */
public class DummyAuthenticationTracker implements SAMLAuthenticationTracker {

    private static final Logger logger = LoggerFactory.getLogger(DummyAuthenticationTracker.class);

    /**
     * @param reason why no real tracker is used
     * @param cause  the error behind it, if any
     */
    public DummyAuthenticationTracker(@Nonnull String reason, @Nullable Throwable cause) {
        logger.debug("Using a dummy tracker: {}", reason, cause);
    }

    @Override
    public void add(@Nonnull Logger logger, @Nonnull Level level, @Nonnull String format, Object... arguments) {
        FormattingTuple message = MessageFormatter.arrayFormat(format, arguments);
        level.log(logger, message.getMessage(), message.getThrowable());
    }
}
