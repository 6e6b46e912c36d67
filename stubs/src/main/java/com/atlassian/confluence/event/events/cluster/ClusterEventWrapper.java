// Stand-in for the Atlassian host API: Confluence's wrapper of an event that came from another cluster node.
package com.atlassian.confluence.event.events.cluster;

import java.util.EventObject;

/** An event of another node, as Confluence publishes it locally. */
public class ClusterEventWrapper extends EventObject {

    private final Object event;

    public ClusterEventWrapper(Object source, Object event) {
        super(source);
        this.event = event;
    }

    /** The wrapped event of the other node. */
    public Object getEvent() {
        return event;
    }
}
