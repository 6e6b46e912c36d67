// Stand-in for the Atlassian host API: Jira's ClusterMessagingService, not the real one.
package com.atlassian.jira.cluster;

/** Jira's messages between the nodes of a cluster, on named channels of at most 20 characters. */
public interface ClusterMessagingService {

    void registerListener(String channel, ClusterMessageConsumer consumer);

    void unregisterListener(String channel, ClusterMessageConsumer consumer);

    /** Sends the message to the other nodes' consumers of the channel. */
    void sendRemote(String channel, String message);
}
