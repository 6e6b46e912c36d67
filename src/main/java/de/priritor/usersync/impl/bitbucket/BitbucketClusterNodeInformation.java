/*
 * Supplies Bitbucket's shared home directory and cluster node ids to the user-sync code through
 * two exported interfaces. The constructor captures the shared home and the local node id once.
 * Whether the cluster is running at that moment decides between the real id and the marker
 * "NOT_CLUSTERED". The node-set methods re-read the cluster information on every call, so they
 * follow nodes joining or leaving, while the local id stays fixed.
 */
package de.priritor.usersync.impl.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterInformation;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.impl.ClusterNodeInformation;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

@BitbucketComponent
@ExportAsService({SharedHomeProvider.class, ClusterNodeInformation.class})
public class BitbucketClusterNodeInformation implements ClusterNodeInformation, SharedHomeProvider {

    // Resolved once from the storage service at construction, so later changes are not picked up.
    private final File sharedHome;
    private final String nodeId;
    private final ClusterService clusterService;

    @Inject
    BitbucketClusterNodeInformation(
            final @BitbucketImport StorageService storageService,
            final @BitbucketImport ClusterService clusterService) {
        sharedHome = storageService.getSharedHomeDir().toFile();
        ClusterInformation clusterInformation = clusterService.getInformation();
        // If the cluster is not running at startup, this object stays "NOT_CLUSTERED" for its
        // whole lifetime, and both node-set methods then skip the cluster service.
        if (clusterInformation.isRunning()) {
            nodeId = clusterInformation.getLocalNode().getId();
        } else {
            nodeId = "NOT_CLUSTERED";
        }
        this.clusterService = clusterService;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public Set<String> getAllNodeIds() {
        // The marker set makes a standalone instance look like a one-node cluster,
        // {"NOT_CLUSTERED"}.
        if (nodeId.equals("NOT_CLUSTERED")) {
            return Collections.singleton("NOT_CLUSTERED");
        }
        return clusterService.getInformation().getNodes().stream()
                .map(ClusterNode::getId)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<String> getActiveNodeIds() {
        if (nodeId.equals("NOT_CLUSTERED")) {
            return Collections.singleton("NOT_CLUSTERED");
        }
        // Only nodes that report fully started count; a node still starting appears in
        // getAllNodeIds but not here.
        return clusterService.getInformation().getNodes().stream()
                .filter(ClusterNode::isFullyStarted)
                .map(ClusterNode::getId)
                .collect(Collectors.toSet());
    }

    @Override
    public File getSharedHome() {
        return sharedHome;
    }

    @Override
    public Product getProduct() {
        return Product.BITBUCKET;
    }
}
