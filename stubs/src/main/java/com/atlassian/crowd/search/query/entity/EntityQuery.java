// Stand-in for the Atlassian host API: Crowd's query for the users or groups of a directory.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.EntityDescriptor;

/**
 * A query for all users or groups of a directory, ordered by name. The return type is {@code String} (names) or
 * the entity type.
 */
public class EntityQuery<T> {

    /** Max results meaning "no limit". */
    public static final int ALL_RESULTS = -1;

    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final int maxResults;

    public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, int maxResults) {
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
