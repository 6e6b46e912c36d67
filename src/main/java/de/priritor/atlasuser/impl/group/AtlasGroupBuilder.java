/*
 * Collects a group reference and attribute values through chained calls and turns them into an
 * AtlasGroup. Build refuses to run until findBy has set a reference. Each with call replaces any
 * values stored earlier under the same key, and the map keeps keys in the order they were first
 * put.
 */
package de.priritor.atlasuser.impl.group;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Builds an {@link AtlasGroup}: the reference to find it by, then the attributes. */
public final class AtlasGroupBuilder {

    private AtlasGroupReference reference;
    private final Map<String, Set<String>> attributes = new LinkedHashMap<>();

    @Nonnull
    public AtlasGroupBuilder findBy(@Nonnull AtlasGroupReference reference) {
        this.reference = reference;
        return this;
    }

    /** The attribute's only value; null: none. */
    @Nonnull
    public AtlasGroupBuilder with(@Nonnull String key, @Nullable String value) {
        // A null value becomes an empty set, so the key is still stored with no values rather than
        // skipped.
        return with(key, value == null ? Set.of() : Set.of(value));
    }

    @Nonnull
    public AtlasGroupBuilder with(@Nonnull String key, @Nullable Collection<String> values) {
        // Null elements are dropped and duplicates collapse while first-seen order is kept, e.g.
        // [a, null, b, a] is stored as [a, b].
        Set<String> set = new LinkedHashSet<>();
        if (values != null) {
            values.stream().filter(Objects::nonNull).forEach(set::add);
        }
        attributes.put(key, set);
        return this;
    }

    /** The group; throws {@link InvalidAtlasUserStateException} if it has no reference. */
    @Nonnull
    public AtlasGroup build() {
        if (reference == null) {
            throw new InvalidAtlasUserStateException("An AtlasGroup needs a reference to find it by");
        }
        return new AtlasGroup(reference, attributes);
    }
}
