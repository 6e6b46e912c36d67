// Stand-in for the Atlassian host API: Confluence's static access to its Spring container.
package com.atlassian.spring.container;

import java.util.function.Function;

/** The host's components by name; the stand-in host sets the lookup when it starts. */
public final class ContainerManager {

    private static volatile Function<String, Object> components = name -> null;

    private ContainerManager() {
    }

    /** Set by the stand-in host: looks a component up by its bean name. */
    public static void setComponentLookup(Function<String, Object> lookup) {
        components = lookup;
    }

    /** The component of the name, or null. */
    public static Object getComponent(String name) {
        return components.apply(name);
    }
}
