package de.priritor.usersync.impl;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * A stored notification; context id and message id together are unique.
 */
public interface AoNotification extends Entity {

    /** A {@link de.priritor.usersync.api.Notification.Level} name. */
    String getLevel();

    void setLevel(String level);

    /** The message. */
    @StringLength(StringLength.UNLIMITED)
    String getData();

    void setData(String data);

    String getContextId();

    void setContextId(String contextId);

    String getMessageId();

    void setMessageId(String messageId);

    Date getCreationDate();

    void setCreationDate(Date creationDate);
}
