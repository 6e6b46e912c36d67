// Stand-in for the Atlassian host API: Jira's ClusterMessageConsumer, not the real one.
package com.atlassian.jira.cluster;

/** Receives the messages of other nodes on the channels it is registered for. */
public interface ClusterMessageConsumer {

    void receive(String channel, String message, String senderId);
}
