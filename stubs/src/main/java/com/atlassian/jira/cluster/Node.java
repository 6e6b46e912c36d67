// Stand-in for the Atlassian host API: Jira's cluster Node, not the real one.
package com.atlassian.jira.cluster;

/** A node of a Jira cluster. */
public interface Node {

    String getNodeId();

    NodeState getState();

    /** The state of a node (only the state the plug-in uses). */
    enum NodeState {
        ACTIVE
    }
}
