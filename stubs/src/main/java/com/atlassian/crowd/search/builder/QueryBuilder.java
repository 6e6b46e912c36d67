// Stand-in for the Atlassian host API: Crowd's fluent builder of entity and membership queries.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/**
 * Builds queries: {@code queryFor(String.class, EntityDescriptor.user()).returningAtMost(EntityQuery.ALL_RESULTS)}
 * or {@code queryFor(String.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(name)
 * .returningAtMost(EntityQuery.ALL_RESULTS)}.
 */
public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    /** A query of the entity type, still without limit or membership. */
    public static final class PartialEntityQuery<T> {

        private final Class<T> returnType;
        private final EntityDescriptor entity;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        /**
         * Any maxResults is passed on unchecked here, whereas Crowd's EntityQuery rejects a limit
         * that is neither EntityQuery.ALL_RESULTS nor positive; this stub also offers no search
         * restriction or start index.
         */
        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, maxResults);
        }

        public PartialMembershipQueryWithEntityToMatch<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQueryWithEntityToMatch<>(this, true, entityToMatch);
        }

        public PartialMembershipQueryWithEntityToMatch<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQueryWithEntityToMatch<>(this, false, entityToMatch);
        }
    }

    /** A membership query still without the name to match. */
    public static final class PartialMembershipQueryWithEntityToMatch<T> {

        private final PartialEntityQuery<T> query;
        private final boolean findChildren;
        private final EntityDescriptor entityToMatch;

        private PartialMembershipQueryWithEntityToMatch(PartialEntityQuery<T> query, boolean findChildren,
                EntityDescriptor entityToMatch) {
            this.query = query;
            this.findChildren = findChildren;
            this.entityToMatch = entityToMatch;
        }

        public PartialMembershipQueryWithNameToMatch<T> withName(String name) {
            return new PartialMembershipQueryWithNameToMatch<>(this, name);
        }
    }

    /** A membership query still without limit. */
    public static final class PartialMembershipQueryWithNameToMatch<T> {

        private final PartialMembershipQueryWithEntityToMatch<T> query;
        private final String name;

        private PartialMembershipQueryWithNameToMatch(PartialMembershipQueryWithEntityToMatch<T> query, String name) {
            this.query = query;
            this.name = name;
        }

        /**
         * As with the entity query, this stub does not check maxResults, while Crowd's membership
         * query rejects a limit that is neither EntityQuery.ALL_RESULTS nor positive.
         */
        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(query.query.returnType, query.findChildren, query.query.entity,
                    query.entityToMatch, name, maxResults);
        }
    }
}
