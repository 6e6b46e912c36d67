// Stand-in for the Atlassian host API: Crowd's query for direct memberships.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.search.EntityDescriptor;

/**
 * A query for the direct parents (groups) or children (users or groups) of one named user or group. The return
 * type is {@code String} (names) or the entity type.
 */
public class MembershipQuery<T> {

    private final Class<T> returnType;
    private final boolean findChildren;
    private final EntityDescriptor entityToReturn;
    private final EntityDescriptor entityToMatch;
    private final String entityNameToMatch;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, boolean findChildren, EntityDescriptor entityToReturn,
            EntityDescriptor entityToMatch, String entityNameToMatch, int maxResults) {
        this.returnType = returnType;
        this.findChildren = findChildren;
        this.entityToReturn = entityToReturn;
        this.entityToMatch = entityToMatch;
        this.entityNameToMatch = entityNameToMatch;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    /** True: the members of the matched group; false: the groups the matched user or group is a member of. */
    public boolean isFindChildren() {
        return findChildren;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
