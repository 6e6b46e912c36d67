package de.priritor.usersync.api;

import de.priritor.usersync.impl.NotificationImpl;

import java.util.Comparator;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * A message for the administrator, e.g. about a migrated configuration. A notification is identified by its context
 * (e.g. {@code CON<connector unique id>}) and its message id; adding one with the same ids replaces it.
 */
public interface Notification {

    /** Prefix of the context id of notifications about a connector; the connector's unique id follows. */
    String CONNECTOR_CONTEXT_PREFIX = "CON";

    /** Newest first; notifications without a creation date last. */
    Comparator<Notification> COMPARATOR = Comparator.comparing(Notification::getCreatedAt,
            Comparator.nullsLast(Comparator.<Date>reverseOrder()));

    /**
     * Severity of a notification.
     */
    enum Level {
        INFO,
        WARNING,
        ERROR
    }

    @Nonnull
    String getContextId();

    @Nonnull
    String getMessageId();

    @Nonnull
    String getMessage();

    @Nonnull
    Level getLevel();

    Date getCreatedAt();

    /**
     * Creates a notification about a connector, created now, in the context {@code CON<connectorUid>}.
     */
    @Nonnull
    static Notification createForConnector(@Nonnull String message, @Nonnull Level level, @Nonnull String messageId,
                                           @Nonnull String connectorUid) {
        return new NotificationImpl(message, level, messageId, CONNECTOR_CONTEXT_PREFIX + connectorUid, new Date());
    }
}
