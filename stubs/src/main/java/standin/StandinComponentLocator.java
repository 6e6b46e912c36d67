// Stand-in for the Atlassian host API (SAL): the ComponentLocator of the stand-in host.
package standin;

import com.atlassian.sal.api.component.ComponentLocator;

import javax.annotation.Nullable;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * SAL's component locator of the stand-in host: the one bean of the type in the Host's Spring context, or null if
 * there is none, several, or the context is closed. The Host sets it as the static locator at start (the last
 * Host started in a JVM wins).
 */
public class StandinComponentLocator extends ComponentLocator {

    private final ConfigurableApplicationContext context;

    public StandinComponentLocator(ConfigurableApplicationContext context) {
        this.context = context;
    }

    @Nullable
    @Override
    protected <T> T getComponentInternal(Class<T> type) {
        return context.isActive() ? context.getBeanProvider(type).getIfUnique() : null;
    }
}
