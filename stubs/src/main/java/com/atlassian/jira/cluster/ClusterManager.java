// Stand-in for the Atlassian host API: Jira's ClusterManager, not the real one.
package com.atlassian.jira.cluster;

import java.util.Set;

import javax.annotation.Nullable;

/** The Jira cluster this node belongs to, if any. */
public interface ClusterManager {

    boolean isClustered();

    /** This node's id; {@code null} when not clustered. */
    @Nullable
    String getNodeId();

    Set<Node> getAllNodes();
}
