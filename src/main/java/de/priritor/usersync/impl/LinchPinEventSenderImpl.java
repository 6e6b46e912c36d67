/*
 * Publishes property-bag events through the EventPublisher after a whole sync run or after a
 * single user change. It does so only for connectors with a transformer key containing
 * "CONFLUENCE.CP.". A sync event carries the connector's directory id. A user event carries the
 * user key, the directory and a JSON payload with the user's attributes before and after the
 * change. createPropertiesForEvent builds the user event and returns null whenever no event is
 * due, so it can decide that on its own.
 */
package de.priritor.usersync.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.util.UserSyncUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LinchPinEventSenderImpl implements LinchpinEventSender {

    private static final Logger logger = LoggerFactory.getLogger(LinchPinEventSenderImpl.class);

    private final EventPublisher eventPublisher;

    @Inject
    public LinchPinEventSenderImpl(@ComponentImport EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void sendSyncHappenedEvent(@Nonnull SyncStatus syncStatus, @Nonnull Connector<?> connector) {
        if (hasNoContentProperties(connector))
            return;

        // Only finished runs publish: the status must be DONE and the result SUCCESS or
        // PARTIALLY_FAILED. Any other status or result sends nothing.
        if (syncStatus.getStatus() != Task.Status.DONE) {
            logger.debug("Status is {}, not DONE, nothing to do.", syncStatus.getStatus());
            return;
        }
        if (syncStatus.getSyncStatusResult() != SyncStatus.Result.SUCCESS && syncStatus.getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED) {
            logger.debug("SyncStatus result {} is not SUCCESS or PARTIALLY_FAILED, done here.", syncStatus.getSyncStatusResult());
            return;
        }

        final long directoryId = connector.getConfiguration().getDirectoryId();
        logger.debug("Sending sync-event for Linchpin from Connector {} with directory {}", connector.getUniqueId(), directoryId);

        final Properties properties = new Properties();

        // This emitter value separates full-sync events from single-user events, which use
        // "de.priritor.usersync.single".
        properties.setProperty("emitter", "de.priritor.usersync.sync");
        properties.setProperty("directoryId", String.valueOf(directoryId));

        // The Properties object itself is the published event.
        eventPublisher.publish(properties);

    }

    @Override
    public void sendUserUpdatedEvent(@Nullable AtlasUserResult atlasUserResult, @Nonnull Connector<?> connector)
    {
        if (hasNoContentProperties(connector))
            return;

        // A result without a resulting user returns here before any properties are built.
        if (atlasUserResult == null || !atlasUserResult.getResultingUser().isPresent()) {
            logger.debug("Result is null or no resulting user present, done here.");
            return;
        }

        final Properties propertiesForChange = createPropertiesForEvent(atlasUserResult);
        // Null means createPropertiesForEvent found no event due, for example for an unsuccessful
        // or NOT_MODIFIED result.
        if (propertiesForChange == null)
            return;

        eventPublisher.publish(propertiesForChange);
    }

    @Nullable
    public static Properties createPropertiesForEvent(@Nullable AtlasUserResult atlasUserResult) {
        if (atlasUserResult == null) {
            logger.debug("AtlasUserResult is null, returning null");
            return null;
        }
        if (!UserSyncUtils.checkSuccess(atlasUserResult)) {
            logger.debug("Result is not successful, returning null");
            return null;
        }

        if (atlasUserResult.getOperation() == AtlasUserResult.Operation.NOT_MODIFIED) {
            logger.debug("User is not modified, returning null");
            return null;
        }

        if (!atlasUserResult.getResultingUser().isPresent()) {
            logger.debug("No resulting user in result, returning null");
            return null;
        }
        // The presence check just above means this orElseThrow never meets an empty value.
        final AtlasUser resultingUser = atlasUserResult.getResultingUser().orElseThrow(() -> new AtlasUserRuntimeException("No resulting user present!"));
        // A missing initial user becomes an empty before map in the payload.
        final AtlasUser initialUser = atlasUserResult.getInitialUser().orElse(null);

        if (!resultingUser.get("ATTR_USER_KEY").isPresent()) {
            logger.warn("No user key in resulting user, returning null");
            return null;
        }
        final String userKey = resultingUser.get("ATTR_USER_KEY").orElseThrow(() -> new AtlasUserRuntimeException("No user key in AtlasUser!"));

        final Properties properties = new Properties();
        properties.setProperty("emitter", "de.priritor.usersync.single");
        properties.setProperty("userkey", userKey);
        properties.setProperty("directory", String.valueOf(resultingUser.getReference().getDirectoryId()));

        // Both attribute maps are wrapped in BeforeAndAfter and serialized with JSONUtil. For
        // example, a result with no initial user gives an empty before map and an after map of all
        // valued attributes of the resulting user.
        final String payload = JSONUtil.asJson(new BeforeAndAfter(createAttributeMapFromAtlasUser(initialUser), createAttributeMapFromAtlasUser(resultingUser)));
        properties.setProperty("payload", payload);

        return properties;
    }

    /**
     * Copies each attribute that has a value into a new map and leaves out keys whose get is
     * empty. A null user gives the shared immutable empty map.
     */
    static public Map<String, String> createAttributeMapFromAtlasUser(@Nullable AtlasUser atlasUser)
    {
        if (atlasUser == null)
            return Collections.emptyMap();

        final Map<String, String> retMap = new HashMap<>();
        for ( String key : atlasUser.getAttributeKeys() ) {
            atlasUser.get(key).ifPresent( value -> retMap.put(key, value) );
        }
        return retMap;
    }

    private static boolean hasNoContentProperties( Connector<?> connector) {

        // Any transformer key containing "CONFLUENCE.CP." counts as a content-property mapping.
        // For example, a key "CONFLUENCE.CP.team" makes this return false so events go out, while
        // a connector mapping only "email" returns true.
        if (connector.getAttributeTransformerMap().keySet().stream().anyMatch(key -> key.contains("CONFLUENCE.CP."))) {
            return false;
        }
        logger.debug("No content properties mapped, no need to send an Event to Linchpin");
        return true;
    }

    /**
     * Holds the attribute maps from before and after the change; serialized as the event payload.
     */
    private static class BeforeAndAfter {
        private final Map<String,String> before;
        private final Map<String, String> after;


        public BeforeAndAfter(Map<String, String> before, Map<String, String> after) {
            this.before = before;
            this.after = after;
        }

        @SuppressWarnings("unused")
        public Map<String, String> getBefore() {
            return before;
        }

        @SuppressWarnings("unused")
        public Map<String, String> getAfter() {
            return after;
        }
    }
}
