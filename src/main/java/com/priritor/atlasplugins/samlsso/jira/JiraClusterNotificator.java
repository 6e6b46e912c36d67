/*
 * Passes plug-in messages between Jira nodes over Jira's cluster messaging on one fixed channel.
 * send hands a message to the other nodes, and the consumer registered in the constructor passes
 * each incoming message to the base class's listeners. The consumer is registered as soon as the
 * bean is built and unregistered in destroy, when Spring disposes of the bean.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/** Class to send notifications to other nodes through Jira's cluster messaging. */
@JiraComponent("clusterNotificator")
public class JiraClusterNotificator extends AbstractClusterNotificator implements DisposableBean {

    /** The channel of the plug-in's messages (Jira allows at most 20 characters). */
    public static final String CHANNEL = "PRIRITOR_SAMLSSO";

    private static final Logger logger = LoggerFactory.getLogger(JiraClusterNotificator.class);
    private final ClusterMessagingService clusterMessagingService;
    /**
     * Held in a field so that destroy can unregister the very instance that was registered; the
     * channel and sender id are only logged.
     */
    private final ClusterMessageConsumer consumer = (channel, message, senderId) -> {
        logger.debug("Received message {} of node {}, notifying listeners", message, senderId);
        notifiyListeners(message);
    };

    @Inject
    public JiraClusterNotificator(@JiraImport ClusterMessagingService clusterMessagingService) {
        this.clusterMessagingService = clusterMessagingService;
        clusterMessagingService.registerListener(CHANNEL, consumer);
    }

    @Override
    public void send(@Nonnull String message) {
        // sendRemote delivers only to other nodes; this node's listeners are not called by send.
        clusterMessagingService.sendRemote(CHANNEL, message);
    }

    @Override
    public void destroy() {
        logger.trace("Unregistering from ClusterMessagingService");
        // Without this, the consumer would stay registered with Jira after the bean is disposed
        // of.
        clusterMessagingService.unregisterListener(CHANNEL, consumer);
    }
}
