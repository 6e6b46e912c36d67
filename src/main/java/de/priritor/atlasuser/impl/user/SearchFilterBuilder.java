/*
 * Collects a directory id and attribute filters and turns them into a SearchFilter. Both have
 * defaults, so build works even when no setter was called.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;

import java.util.List;

import javax.annotation.Nonnull;

/** Builds a {@link SearchFilter}; without a directory it searches all of them. */
public final class SearchFilterBuilder {

    /**
     * Starts as the any-directory marker, so a search covers all directories until directoryId is
     * called.
     */
    private long directoryId = AtlasUserReference.ANY_DIRECTORY;
    private List<AttributeFilter> attributeFilters = List.of();

    @Nonnull
    public SearchFilterBuilder directoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    @Nonnull
    public SearchFilterBuilder attributeFilters(@Nonnull AttributeFilter... attributeFilters) {
        // List.of copies the varargs and throws NullPointerException for a null filter. Each call
        // replaces the earlier filters rather than adding to them.
        this.attributeFilters = List.of(attributeFilters);
        return this;
    }

    @Nonnull
    public SearchFilter build() {
        return new SearchFilter(directoryId, attributeFilters);
    }
}
