// Stand-in for the Atlassian host API: Jira's ClusterManager of the stand-in host.
package standin;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;

import java.util.Set;

import javax.annotation.Nullable;

/** Jira's {@link ClusterManager} of the stand-in host: a single node, not clustered. */
public class StandinJiraClusterManager implements ClusterManager {

    @Override
    public boolean isClustered() {
        return false;
    }

    @Nullable
    @Override
    public String getNodeId() {
        return null;
    }

    @Override
    public Set<Node> getAllNodes() {
        return Set.of();
    }
}
