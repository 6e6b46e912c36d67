// Stand-in for the Atlassian host API: Bitbucket's ClusterService, not the real one.
package com.atlassian.bitbucket.cluster;

/** The Bitbucket cluster. */
public interface ClusterService {

    ClusterInformation getInformation();
}
