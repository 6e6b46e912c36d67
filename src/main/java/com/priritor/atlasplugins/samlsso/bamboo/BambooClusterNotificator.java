package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bamboo's cluster messages. Bamboo gives plug-ins no cluster messaging; each node reads the configuration from
 * the shared database, so the message is only logged.
 */
@BambooComponent("clusterNotificator")
public class BambooClusterNotificator extends AbstractClusterNotificator {

    private static final Logger logger = LoggerFactory.getLogger(BambooClusterNotificator.class);

    @Override
    public void send(@Nonnull String message) {
        logger.debug("Cluster message (not sent, Bamboo has no cluster messaging): {}", message);
    }
}
