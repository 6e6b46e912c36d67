// Stand-in for the Atlassian host API: Bitbucket's ClusterNode, not the real one.
package com.atlassian.bitbucket.cluster;

/** A node of the Bitbucket cluster. */
public interface ClusterNode {

    String getId();

    boolean isFullyStarted();
}
