// Stand-in for the Atlassian host API: Crowd's search entity (user or group).
package com.atlassian.crowd.search;

/** What a query looks for: users or groups. */
public final class EntityDescriptor {

    private static final EntityDescriptor USER = new EntityDescriptor("USER");
    private static final EntityDescriptor GROUP = new EntityDescriptor("GROUP");

    private final String entityType;

    private EntityDescriptor(String entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    @Override
    public String toString() {
        return entityType;
    }
}
