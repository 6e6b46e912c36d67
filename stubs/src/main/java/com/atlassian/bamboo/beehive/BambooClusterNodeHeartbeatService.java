// Stand-in for the Atlassian host API: Bamboo's BambooClusterNodeHeartbeatService, not the real one.
package com.atlassian.bamboo.beehive;

import java.util.Collection;

/** The nodes of a Bamboo cluster, known by their heartbeats. */
public interface BambooClusterNodeHeartbeatService {

    /** This node's id. */
    String getNodeId();

    /** The ids of the nodes whose heartbeat is current. */
    Collection<String> findLiveNodes();
}
