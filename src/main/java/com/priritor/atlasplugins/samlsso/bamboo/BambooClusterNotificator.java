package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bamboo's cluster messages. Bamboo gives plug-ins no cluster messaging, so the message is only logged and the
 * other nodes read a changed configuration at their next start.
 */
@BambooComponent("clusterNotificator")
public class BambooClusterNotificator extends AbstractClusterNotificator {

    private static final Logger logger = LoggerFactory.getLogger(BambooClusterNotificator.class);

    @Override
    public void send(@Nonnull String message) {
        logger.debug("Cluster message (not sent, Bamboo has no cluster messaging): {}", message);
    }
}
