// Stand-in for the Atlassian host API: Confluence's ClusterNodeInformation, not the real one.
package com.atlassian.confluence.cluster;

import java.util.Optional;

/** A node of a Confluence cluster. */
public interface ClusterNodeInformation {

    String getAnonymizedNodeIdentifier();

    Optional<String> humanReadableNodeName();
}
