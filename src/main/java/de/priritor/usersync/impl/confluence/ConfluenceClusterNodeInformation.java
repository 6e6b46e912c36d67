/*
 * Supplies Confluence's shared home and cluster node ids to the user-sync code. Node ids are the
 * anonymized identifiers Confluence provides, used both for the local node and for the full list,
 * so the two can be compared. The local id is fixed at construction. The node list is fetched from
 * the cluster manager on each call, and active nodes are the same set as all nodes.
 */
package de.priritor.usersync.impl.confluence;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.impl.ClusterNodeInformation;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
@ExportAsService({SharedHomeProvider.class, ClusterNodeInformation.class})
public class ConfluenceClusterNodeInformation implements ClusterNodeInformation, SharedHomeProvider {

    private final String nodeId;
    private final File sharedHome;
    private final ClusterManager clusterManager;
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceClusterNodeInformation.class);

    @Inject
    public ConfluenceClusterNodeInformation(
            @ConfluenceImport ClusterManager clusterManager,
            @ConfluenceImport BootstrapManager bootstrapManager) {
        // Two cases fall back to "NOT_CLUSTERED": a non-clustered instance, and a clustered one
        // where the manager returned no information for this node.
        if (clusterManager.isClustered()) {
            com.atlassian.confluence.cluster.ClusterNodeInformation clusterNodeInformation =
                    clusterManager.getThisNodeInformation();
            if (clusterNodeInformation != null) {
                nodeId = clusterNodeInformation.getAnonymizedNodeIdentifier();
            } else {
                nodeId = "NOT_CLUSTERED";
            }
        } else {
            nodeId = "NOT_CLUSTERED";
        }
        sharedHome = bootstrapManager.getSharedHome();
        this.clusterManager = clusterManager;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public Set<String> getAllNodeIds() {
        // This branch is also taken when the cluster exists but the local node information was
        // null at construction, so the result is {"NOT_CLUSTERED"} rather than the real node list.
        if (nodeId.equals("NOT_CLUSTERED")) {
            return Collections.singleton("NOT_CLUSTERED");
        } else {
            Set<String> allNodes = clusterManager.getAllNodesInformation().stream()
                    .map(com.atlassian.confluence.cluster.ClusterNodeInformation::getAnonymizedNodeIdentifier)
                    .collect(Collectors.toSet());
            // Avoids joining the ids into a string unless debug output is enabled.
            if (logger.isDebugEnabled()) {
                logger.debug("Cluster nodes: {}", String.join(",", allNodes));
            }
            return allNodes;
        }
    }

    @Override
    public Set<String> getActiveNodeIds() {
        // No state filter is applied, so every node the cluster manager lists is reported as
        // active.
        return getAllNodeIds();
    }

    @Override
    public File getSharedHome() {
        return sharedHome;
    }

    @Override
    public Product getProduct() {
        return Product.CONFLUENCE;
    }
}
