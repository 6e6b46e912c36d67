package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.AttributeNames;

import java.util.Comparator;

import javax.annotation.Nonnull;

/** The order of the users a search returns. */
public final class SortBy {

    private final String attributeName;

    private SortBy(String attributeName) {
        this.attributeName = attributeName;
    }

    /** By user name, ignoring case. */
    @Nonnull
    public static SortBy name() {
        return new SortBy(AttributeNames.NAME);
    }

    @Nonnull
    public Comparator<AtlasUser> comparator() {
        return Comparator.comparing(user -> user.get(attributeName).orElse(""), String.CASE_INSENSITIVE_ORDER);
    }
}
