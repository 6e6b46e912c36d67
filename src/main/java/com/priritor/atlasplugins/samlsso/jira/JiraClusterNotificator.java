package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira's cluster messages. A single node has no one to tell; on a cluster the message is only logged (Jira's cluster
 * messaging is not joined), so the other nodes read a changed configuration at their next start.
 */
@JiraComponent("clusterNotificator")
public class JiraClusterNotificator extends AbstractClusterNotificator {

    private static final Logger logger = LoggerFactory.getLogger(JiraClusterNotificator.class);
    private final ClusterManager clusterManager;

    @Inject
    public JiraClusterNotificator(@JiraImport ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public void send(@Nonnull String message) {
        if (clusterManager.isClustered()) {
            logger.info("Cluster message of node {}: {}", clusterManager.getNodeId(), message);
        } else {
            logger.debug("Not clustered, not sending {}", message);
        }
    }
}
