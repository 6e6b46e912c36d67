package de.priritor.usersync.impl;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The cluster nodes of the host product; a host that is not clustered is the single node "NOT_CLUSTERED".
 */
public interface ClusterNodeInformation {

    /** The product the plug-in runs in. */
    enum Product {
        JIRA, CONFLUENCE, BITBUCKET, BAMBOO
    }

    /** The id of the node this code runs on. */
    @Nonnull
    String getNodeId();

    /** The ids of all nodes of the cluster. */
    @Nonnull
    Set<String> getAllNodeIds();

    /** The ids of the nodes that are running now. */
    Set<String> getActiveNodeIds();

    Product getProduct();
}
