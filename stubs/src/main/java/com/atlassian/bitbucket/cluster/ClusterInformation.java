// Stand-in for the Atlassian host API: Bitbucket's ClusterInformation, not the real one.
package com.atlassian.bitbucket.cluster;

import java.util.Set;

/** The state of the Bitbucket cluster. */
public interface ClusterInformation {

    boolean isRunning();

    ClusterNode getLocalNode();

    Set<ClusterNode> getNodes();
}
