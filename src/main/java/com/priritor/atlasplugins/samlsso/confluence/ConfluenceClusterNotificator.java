/*
 * Relays plugin messages between cluster nodes over the Confluence event publisher. send wraps a
 * message in a SAMLSsoPluginEvent and publishes it. Events that arrive inside a
 * ClusterEventWrapper are unwrapped reflectively by readEvent and handed to notifiyListeners,
 * while a bare SAMLSsoPluginEvent is only logged. The component registers itself with the
 * publisher in its constructor and unregisters in destroy, so its listener methods receive events
 * only between those two calls.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.spring.container.ContainerManager;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/** Class to send notifications to other nodes through the Atlassian event API. */
@ConfluenceComponent( "clusterNotificator")
public class ConfluenceClusterNotificator extends AbstractClusterNotificator implements DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceClusterNotificator.class);

    private final EventPublisher eventPublisher;

    public ConfluenceClusterNotificator() {
        // The publisher is fetched from the container by name instead of being injected.
        // Registering here means the instance listens as soon as it is constructed.
        eventPublisher =(EventPublisher) ContainerManager.getComponent("eventPublisher");
        eventPublisher.register(this);
    }

    @Override
    public void send(String message) {
        // The notificator itself is passed as the event's source.
        SAMLSsoPluginEvent event = new SAMLSsoPluginEvent(this, message);
        eventPublisher.publish(event);
    }

    public static Optional<SAMLSsoPluginEvent> readEvent(@Nonnull ClusterEventWrapper wrapper)
    {
        try {
            // getEvent is invoked through reflection. Any reflective failure is rethrown unchecked
            // as FailedToGetEventException, so it propagates out of handleRemoteEvent.
            Object eventObject = ClusterEventWrapper.class.getMethod("getEvent").invoke(wrapper);
            if (eventObject instanceof SAMLSsoPluginEvent) {
                return Optional.of((SAMLSsoPluginEvent) eventObject);
            } else {
                // Every cluster-wrapped event reaches this listener, not just this plugin's, so
                // any other payload type gives an empty Optional.
                if(logger.isTraceEnabled())
                    logger.trace("Ignoring event of type {}", eventObject.getClass().getName());
                return Optional.empty();
            }
        } catch( NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
        {
            throw new FailedToGetEventException(e);
        }
    }

    public static class FailedToGetEventException extends RuntimeException {
        public FailedToGetEventException(Throwable cause) {
            super("Unable to execute method getEvent in ClusterEventWrapper", cause);
        }
    }

    @EventListener
    public void handleRemoteEvent(ClusterEventWrapper wrapper) {
        // Only a message unwrapped from a cluster wrapper is forwarded to listeners; an empty
        // result does nothing.
        readEvent(wrapper).ifPresent(event -> {
            String message = event.getMessage();
            logger.debug("Received SAMLSsoPluginEvent with message {}, notifying listeners", message);
            notifiyListeners(message);
        });
    }

    @EventListener
    public void handleLocalEvent(SAMLSsoPluginEvent event) {
        // A bare SAMLSsoPluginEvent, such as one published by send on this node, is logged and
        // dropped here and triggers no listener notification.
        logger.trace("Received local event with message {}, and ignoring it.", event.getMessage());
    }

    @Override
    public void destroy()  {
        logger.trace("Unregistering from EventPublisher");
        // Unregistering when the bean is destroyed stops the publisher from calling into a
        // discarded instance.
        eventPublisher.unregister(this);
    }
}
