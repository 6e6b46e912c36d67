package de.priritor.usersync.api;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores notifications for the administrator until they are acknowledged.
 */
public interface NotificationService {

    /**
     * Adds the notification, or replaces the one with the same context id and message id.
     */
    void add(@Nonnull Notification notification);

    @Nullable
    Notification get(@Nonnull String contextId, @Nonnull String messageId);

    /**
     * @return all notifications, sorted by {@link Notification#COMPARATOR}
     */
    List<Notification> getAll();

    /**
     * @return the notifications of one context, sorted by {@link Notification#COMPARATOR}
     */
    List<Notification> getAll(String contextId);

    /**
     * Acknowledges, i.e. removes, the notification.
     */
    void ack(String contextId, @Nonnull String messageId);
}
