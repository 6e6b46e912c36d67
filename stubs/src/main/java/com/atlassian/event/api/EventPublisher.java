// Stand-in for the Atlassian host API: atlassian-event's EventPublisher, not the real one.
package com.atlassian.event.api;

/** Publishes events to the registered listeners' {@link EventListener} methods. */
public interface EventPublisher {

    void publish(Object event);

    /** Registers the object's {@link EventListener} methods. */
    void register(Object listener);

    void unregister(Object listener);
}
