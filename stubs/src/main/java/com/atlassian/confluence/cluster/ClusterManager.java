// Stand-in for the Atlassian host API: Confluence's ClusterManager, not the real one.
package com.atlassian.confluence.cluster;

import java.util.Collection;

import javax.annotation.Nullable;

/** The Confluence cluster this node belongs to, if any. */
public interface ClusterManager {

    boolean isClustered();

    /** This node; {@code null} when not clustered. */
    @Nullable
    ClusterNodeInformation getThisNodeInformation();

    Collection<ClusterNodeInformation> getAllNodesInformation();
}
