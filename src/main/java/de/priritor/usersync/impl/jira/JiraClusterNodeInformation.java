/*
 * Supplies Jira's home directory and cluster node ids to the user-sync code. Whether Jira is
 * clustered at construction decides, once, between the cluster manager's node id and the marker
 * "NOT_CLUSTERED". On a clustered instance the node sets are read from the cluster manager on each
 * call. Active nodes are limited to those in the ACTIVE state.
 */
package de.priritor.usersync.impl.jira;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.impl.ClusterNodeInformation;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

@ExportAsService({SharedHomeProvider.class, ClusterNodeInformation.class})
@JiraComponent
public class JiraClusterNodeInformation implements ClusterNodeInformation, SharedHomeProvider {

    private final String nodeId;
    private final File sharedHome;
    private final ClusterManager clusterManager;

    @Inject
    public JiraClusterNodeInformation(
            @JiraImport ClusterManager clusterManager,
            @JiraImport JiraHome jiraHome) {
        if (clusterManager.isClustered()) {
            nodeId = clusterManager.getNodeId();
        } else {
            nodeId = "NOT_CLUSTERED";
        }
        // This directory, from JiraHome.getHome(), is what callers receive through getSharedHome.
        sharedHome = jiraHome.getHome();
        this.clusterManager = clusterManager;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public Set<String> getAllNodeIds() {
        // A standalone instance reports a single pseudo-node, {"NOT_CLUSTERED"}, so callers can
        // treat it as a one-node cluster.
        if (nodeId.equals("NOT_CLUSTERED")) {
            return Collections.singleton("NOT_CLUSTERED");
        } else {
            return clusterManager.getAllNodes().stream().map(Node::getNodeId).collect(Collectors.toSet());
        }
    }

    @Override
    public Set<String> getActiveNodeIds() {
        if (nodeId.equals("NOT_CLUSTERED")) {
            return Collections.singleton("NOT_CLUSTERED");
        } else {
            // A node in any state other than ACTIVE is dropped from this set, while it still
            // appears in getAllNodeIds.
            return clusterManager.getAllNodes().stream()
                    .filter(node -> node.getState() == Node.NodeState.ACTIVE)
                    .map(Node::getNodeId)
                    .collect(Collectors.toSet());
        }
    }

    @Override
    public File getSharedHome() {
        return sharedHome;
    }

    @Override
    public Product getProduct() {
        return Product.JIRA;
    }
}
