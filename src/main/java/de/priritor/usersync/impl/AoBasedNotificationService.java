/*
 * Stores notifications in an ActiveObjects table, where the pair of context id and message id
 * identifies a row. add updates the row for that pair or creates one. get and both getAll variants
 * turn rows back into NotificationImpl objects through loadFrom, and ack deletes by the same pair.
 * Every operation runs inside executeInTransaction, and add and get raise TooManyEntriesException
 * when more than one row matches a pair.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
@ExportAsService(NotificationService.class)
public class AoBasedNotificationService implements NotificationService {

    private final ActiveObjects ao;
    /**
     * Shared where-clause for the identity pair; its two placeholders are bound to the context id,
     * then the message id.
     */
    private static final String QUERY_STRING_FOR_UNIQUE = "CONTEXT_ID = ? AND MESSAGE_ID = ?";

    @Inject
    public AoBasedNotificationService(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void add(@Nonnull Notification notification) {
        // An existing row for the pair has its level, data and creation date overwritten. Adding
        // the same message again therefore replaces its text and timestamp rather than creating a
        // second entry.
        ao.executeInTransaction(() -> {

            final AoNotification[] existingList =
                    ao.find(AoNotification.class, Query.select().where(QUERY_STRING_FOR_UNIQUE, notification.getContextId(), notification.getMessageId()));

            if (existingList.length > 0) {
                if (existingList.length > 1) {
                    throw new TooManyEntriesException(notification.getContextId(), notification.getMessageId(), existingList.length);
                }
                final AoNotification existing = existingList[0];
                existing.setData(notification.getMessage());
                // The level is stored as its string form and parsed back with
                // Notification.Level.valueOf in loadFrom.
                existing.setLevel(String.valueOf(notification.getLevel()));
                existing.setCreationDate(notification.getCreatedAt());
                existing.save();
                return existing;
            }
            return ao.create(AoNotification.class,
                    new DBParam("LEVEL", String.valueOf(notification.getLevel())),
                    new DBParam("DATA", notification.getMessage()),
                    new DBParam("CONTEXT_ID", notification.getContextId()),
                    new DBParam("MESSAGE_ID", notification.getMessageId()),
                    new DBParam("CREATION_DATE", notification.getCreatedAt())
            );
        });

    }

    @Override
    @Nullable
    public Notification get(@Nonnull String contextId, @Nonnull String messageId) {
        return ao.executeInTransaction(() -> {
            final AoNotification[] existingList =
                    ao.find(AoNotification.class, Query.select().where(QUERY_STRING_FOR_UNIQUE, contextId, messageId));

            // No row for the pair yields null rather than an exception.
            if (existingList.length == 0)
                return null;

            if (existingList.length > 1) {
                throw new TooManyEntriesException(contextId, messageId, existingList.length);
            }
            return loadFrom(existingList[0]);
        });
    }

    @Override
    public List<Notification> getAll() {
        return ao.executeInTransaction( () -> {
            final List<Notification> ret = new ArrayList<>();
            final AoNotification[] existingList = ao.find(AoNotification.class);

            for (AoNotification current : existingList)
                ret.add(loadFrom(current));
            // Sorting with Notification.COMPARATOR gives callers a defined order, independent of
            // the order in which find returns rows.
            ret.sort(Notification.COMPARATOR);
            return ret;
        });
    }

    @Override
    public List<Notification> getAll(String contextId) {
        return ao.executeInTransaction(() -> {
            final List<Notification> ret = new ArrayList<>();
            final AoNotification[] existingList = ao.find(AoNotification.class, Query.select().where("CONTEXT_ID = ?", contextId));

            for (AoNotification current : existingList)
                ret.add(loadFrom(current));
            ret.sort(Notification.COMPARATOR);
            return ret;
        });
    }

    @Override
    public void ack(String contextId, @Nonnull String messageId) {
        // Deletes every row matching the pair. An unknown pair deletes nothing and raises no
        // error, and the deleted-row count returned by deleteWithSQL is ignored.
        ao.executeInTransaction(() -> ao.deleteWithSQL(AoNotification.class, QUERY_STRING_FOR_UNIQUE, contextId, messageId));
    }

    private static Notification loadFrom(AoNotification aoNotification) {
        return new NotificationImpl(aoNotification.getData(),
                Notification.Level.valueOf(aoNotification.getLevel()),
                aoNotification.getMessageId(),
                aoNotification.getContextId(),
                aoNotification.getCreationDate());
    }

    /**
     * Being unchecked lets it be thrown from inside the transaction callbacks. Its message carries
     * both ids and the number of rows found.
     */
    private static class TooManyEntriesException extends RuntimeException {

        public TooManyEntriesException(String contextId, String messageId, int count) {
            super("There are " + count + " entries for context-id " + contextId + " and messageId " + messageId);
        }
    }
}
