package de.priritor.atlasuser.api.user;

import javax.annotation.Nonnull;

/** A condition on one attribute of the users a search returns. */
public final class AttributeFilter {

    private final String attributeName;

    private AttributeFilter(String attributeName) {
        this.attributeName = attributeName;
    }

    /** Users without a value of the attribute. */
    @Nonnull
    public static AttributeFilter notPresent(@Nonnull String attributeName) {
        return new AttributeFilter(attributeName);
    }

    @Nonnull
    public String getAttributeName() {
        return attributeName;
    }

    public boolean matches(@Nonnull AtlasUser user) {
        return user.getAttributeValues(attributeName).isEmpty();
    }
}
