/*
 * Carries one notification as five final values set once by the constructor: message, level,
 * message id, context id and an optional creation date, each handed back unchanged by the matching
 * Notification getter.
 */
package de.priritor.usersync.impl;

import de.priritor.usersync.api.Notification;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A notification as it is stored and shown.
 */
public class NotificationImpl implements Notification {
    @Nonnull
    private final String message;
    @Nonnull
    private final Level level;
    @Nonnull
    private final String messageId;
    @Nonnull
    private final String contextId;
    /**
     * The only field allowed to be null; getCreatedAt then returns null, so callers must handle a
     * notification without a date.
     */
    @Nullable
    private final Date createdAt;

    public NotificationImpl(@Nonnull String message, @Nonnull Level level, @Nonnull String messageId, @Nonnull String contextId,
                            @Nullable Date createdAt) {
        this.message = message;
        this.level = level;
        this.messageId = messageId;
        this.contextId = contextId;
        this.createdAt = createdAt;
    }

    @Nonnull
    @Override
    public String getContextId() {
        return contextId;
    }

    @Nonnull
    @Override
    public String getMessageId() {
        return messageId;
    }

    @Nonnull
    @Override
    public String getMessage() {
        return message;
    }

    @Nonnull
    @Override
    public Level getLevel() {
        return level;
    }

    @Nullable
    @Override
    public Date getCreatedAt() {
        return createdAt;
    }
}
