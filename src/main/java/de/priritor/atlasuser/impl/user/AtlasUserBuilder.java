package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.impl.AttributeNames;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Builds an {@link AtlasUser}: the reference to find it by, then the attributes; no values remove an attribute. */
public final class AtlasUserBuilder {

    private AtlasUserReference reference;
    private Long directoryId;
    private final Map<String, Set<String>> attributes = new LinkedHashMap<>();

    /** Copies the reference and attributes of the user. */
    @Nonnull
    public AtlasUserBuilder from(@Nonnull AtlasUser user) {
        reference = user.getReference();
        attributes.putAll(user.getAttributes());
        return this;
    }

    @Nonnull
    public AtlasUserBuilder findBy(@Nonnull AtlasUserReference reference) {
        this.reference = reference;
        return this;
    }

    /** Finds the user by the attribute value in the directory of {@link #in(long)}, else in any directory. */
    @Nonnull
    public AtlasUserBuilder findBy(@Nonnull String attributeName, @Nonnull String attributeValue) {
        return findBy(AtlasUserReference.create(attributeName, attributeValue, AtlasUserReference.ANY_DIRECTORY));
    }

    /** The directory the user is found, created or updated in. */
    @Nonnull
    public AtlasUserBuilder in(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    @Nonnull
    public AtlasUserBuilder active(boolean active) {
        return with(AttributeNames.ACTIVE, active);
    }

    @Nonnull
    public AtlasUserBuilder with(@Nonnull String key, boolean value) {
        return with(key, String.valueOf(value));
    }

    /** The attribute's only value; null removes the attribute. */
    @Nonnull
    public AtlasUserBuilder with(@Nonnull String key, @Nullable String value) {
        return with(key, value == null ? Set.of() : Set.of(value));
    }

    /** The attribute's values; none (or null) remove the attribute. */
    @Nonnull
    public AtlasUserBuilder with(@Nonnull String key, @Nullable Collection<String> values) {
        Set<String> set = new LinkedHashSet<>();
        if (values != null) {
            values.stream().filter(Objects::nonNull).forEach(set::add);
        }
        attributes.put(key, set);
        return this;
    }

    /** Leaves the attribute as it is. */
    @Nonnull
    public AtlasUserBuilder without(@Nonnull String key) {
        attributes.remove(key);
        return this;
    }

    /** The user; throws {@link InvalidAtlasUserStateException} if it has no reference. */
    @Nonnull
    public AtlasUser build() {
        if (reference == null) {
            throw new InvalidAtlasUserStateException("An AtlasUser needs a reference to find it by");
        }
        AtlasUserReference ref = directoryId == null ? reference
                : AtlasUserReference.create(reference.getAttributeName(), reference.getAttributeValue(), directoryId);
        return new AtlasUser(ref, attributes);
    }
}
