/*
 * Reports this Bamboo node's identity and the cluster's node set to the user-sync code. The
 * constructor looks up Bamboo's heartbeat service once. When the service exists, the local id and
 * the live nodes come from it. When it does not, the node is treated as standalone with the fixed
 * id "NOT_CLUSTERED". The product tag lets callers tell which host application they run in.
 */
package de.priritor.usersync.impl.bamboo;

import com.atlassian.bamboo.beehive.BambooClusterNodeHeartbeatService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.usersync.impl.ClusterNodeInformation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BambooComponent
@ExportAsService(ClusterNodeInformation.class)
public class BambooClusterNodeInformation implements ClusterNodeInformation {

    private static final Logger logger = LoggerFactory.getLogger(BambooClusterNodeInformation.class);

    /**
     * Null when the lookup found no service; getAllNodeIds branches on this to give the
     * single-node answer.
     */
    @Nullable
    private final BambooClusterNodeHeartbeatService bambooClusterNodeHeartbeatService;

    @Nonnull
    private final String nodeId;

    public BambooClusterNodeInformation() {
        // A static ComponentLocator lookup is used rather than injection, so a missing service
        // shows up as null here instead of a failed component wiring.
        BambooClusterNodeHeartbeatService nodeHeartbeatService =
                ComponentLocator.getComponent(BambooClusterNodeHeartbeatService.class);
        if (nodeHeartbeatService != null) {
            logger.debug("Located BambooClusterNodeHeartbeatService");
            bambooClusterNodeHeartbeatService = nodeHeartbeatService;
            nodeId = bambooClusterNodeHeartbeatService.getNodeId();
        } else {
            logger.debug("No BambooClusterNodeHeartbeatService found, assuming this is no DC deployment.");
            bambooClusterNodeHeartbeatService = null;
            nodeId = "NOT_CLUSTERED";
        }
    }

    @Nonnull
    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Nonnull
    @Override
    public Set<String> getAllNodeIds() {
        if (bambooClusterNodeHeartbeatService == null) {
            logger.debug("No ClusterService, assuming this is a single node.");
            return Collections.singleton(nodeId);
        } else {
            // The service's result is put into a new HashSet, so the caller gets a mutable set of
            // its own.
            Set<String> nodeIds = new HashSet<>(bambooClusterNodeHeartbeatService.findLiveNodes());
            // The guard skips building the joined string when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Node IDs are {}", String.join(",", nodeIds));
            }
            return nodeIds;
        }
    }

    @Override
    public Set<String> getActiveNodeIds() {
        // Holds only this node's id, even in a cluster where getAllNodeIds reports several live
        // nodes.
        return Collections.singleton(getNodeId());
    }

    @Override
    public Product getProduct() {
        return Product.BAMBOO;
    }
}
