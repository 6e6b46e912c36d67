package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.SearchFilterBuilder;

import java.util.List;

import javax.annotation.Nonnull;

/** Which users a search returns: those of a directory (or of all) matching every attribute filter. */
public final class SearchFilter {

    private final long directoryId;
    private final List<AttributeFilter> attributeFilters;

    public SearchFilter(long directoryId, @Nonnull List<AttributeFilter> attributeFilters) {
        this.directoryId = directoryId;
        this.attributeFilters = List.copyOf(attributeFilters);
    }

    @Nonnull
    public static SearchFilterBuilder builder() {
        return new SearchFilterBuilder();
    }

    /** The directory, or {@link AtlasUserReference#ANY_DIRECTORY} for all of them. */
    public long getDirectoryId() {
        return directoryId;
    }

    @Nonnull
    public List<AttributeFilter> getAttributeFilters() {
        return attributeFilters;
    }
}
