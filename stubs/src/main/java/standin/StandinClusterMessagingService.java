// Stand-in for the Atlassian host API: Jira's cluster messaging of the stand-in host.
package standin;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered consumers and the messages sent (no other node receives them); a test plays another node
 * with {@link #receiveFromOtherNode}.
 */
public class StandinClusterMessagingService implements ClusterMessagingService {

    private final Map<String, List<ClusterMessageConsumer>> consumers = new ConcurrentHashMap<>();
    private final List<String> sent = new CopyOnWriteArrayList<>();

    @Override
    public void registerListener(String channel, ClusterMessageConsumer consumer) {
        consumers.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    @Override
    public void unregisterListener(String channel, ClusterMessageConsumer consumer) {
        consumers.getOrDefault(channel, List.of()).remove(consumer);
    }

    @Override
    public void sendRemote(String channel, String message) {
        sent.add(channel + ":" + message);
    }

    /** The messages sent so far, each as {@code channel:message}. */
    public List<String> getSent() {
        return sent;
    }

    /** Hands a message of another node to this node's consumers of the channel. */
    public void receiveFromOtherNode(String channel, String message, String senderId) {
        consumers.getOrDefault(channel, List.of()).forEach(consumer -> consumer.receive(channel, message, senderId));
    }
}
