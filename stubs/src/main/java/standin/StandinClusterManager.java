// Stand-in for the Atlassian host API: Confluence's ClusterManager of the stand-in host.
package standin;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/** Confluence's {@link ClusterManager} of the stand-in host: a single node, not clustered. */
public class StandinClusterManager implements ClusterManager {

    @Override
    public boolean isClustered() {
        return false;
    }

    @Nullable
    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        return null;
    }

    @Override
    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return List.of();
    }
}
