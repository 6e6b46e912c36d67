// Stand-in for the Atlassian host API: Bamboo's BambooClusterNodeHeartbeatService of the stand-in host.
package standin;

import com.atlassian.bamboo.beehive.BambooClusterNodeHeartbeatService;

import java.util.Collection;
import java.util.List;

/** Bamboo's node heartbeat service of the stand-in host: one node, {@value #NODE_ID}, always live. */
public class StandinBambooClusterNodeHeartbeatService implements BambooClusterNodeHeartbeatService {

    public static final String NODE_ID = "standin-node";

    @Override
    public String getNodeId() {
        return NODE_ID;
    }

    @Override
    public Collection<String> findLiveNodes() {
        return List.of(NODE_ID);
    }
}
