// Stand-in for the Atlassian host API: atlassian-event's EventPublisher of the stand-in host.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event publisher of the stand-in host: {@link #publish} calls, synchronously and in the order of registration,
 * each public {@link EventListener} method of the registered listeners whose single parameter type accepts the event.
 * A listener that throws is logged and the others still get the event.
 */
public class StandinEventPublisher implements EventPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(StandinEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        Objects.requireNonNull(event, "event");
        LOG.debug("Publishing {}", event);
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    call(listener, method, event);
                }
            }
        }
    }

    private static void call(Object listener, Method method, Object event) {
        try {
            method.trySetAccessible();
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            LOG.error("Listener {}.{} failed on {}", listener.getClass().getName(), method.getName(), event, e.getCause());
        } catch (IllegalAccessException e) {
            LOG.error("Listener {}.{} cannot be called", listener.getClass().getName(), method.getName(), e);
        }
    }

    @Override
    public synchronized void register(Object listener) {
        Objects.requireNonNull(listener, "listener");
        if (listeners.stream().noneMatch(registered -> registered == listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void unregister(Object listener) {
        listeners.removeIf(registered -> registered == listener);
    }
}
