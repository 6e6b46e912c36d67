/*
 * Holds a group as a required reference plus a read-only, insertion-ordered map from attribute
 * name to a set of values; its name is the first groupname value. The constructor serves both
 * callers and Jackson, and it copies every value collection, so duplicate values drop out and
 * later changes to the caller's map are not seen. Equality and hashing ignore attributes that have
 * no values.
 */
package de.priritor.atlasuser.api.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.impl.AttributeNames;
import de.priritor.atlasuser.impl.group.AtlasGroupBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group as multi-valued attributes ({@code ATTR_GROUPNAME} is its name, the others are custom attributes) and
 * the reference that finds it. Two groups are equal if reference and attributes with values are.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class AtlasGroup {

    private final AtlasGroupReference reference;
    private final Map<String, Set<String>> attributes;

    @JsonCreator
    public AtlasGroup(@JsonProperty("reference") @Nonnull AtlasGroupReference reference,
            @JsonProperty("attributes") @Nullable Map<String, ? extends Collection<String>> attributes) {
        // A missing reference fails at once with a NullPointerException that names it, and this
        // also happens when the JSON lacks the field.
        this.reference = Objects.requireNonNull(reference, "reference");
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        if (attributes != null) {
            // Each collection becomes a LinkedHashSet, so ["a","b","a"] gives {a, b} in first-seen
            // order; a null map gives a group with no attributes.
            attributes.forEach((key, values) -> copy.put(key, Collections.unmodifiableSet(new LinkedHashSet<>(values))));
        }
        this.attributes = Collections.unmodifiableMap(copy);
    }

    @Nonnull
    public static AtlasGroupBuilder builder() {
        return new AtlasGroupBuilder();
    }

    @Nonnull
    public AtlasGroupReference getReference() {
        return reference;
    }

    /** The name the group has (or is to have), or null. */
    @Nullable
    public String getGroupName() {
        return get(AttributeNames.GROUPNAME).orElse(null);
    }

    @Nonnull
    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    /** The values of the attribute; empty if it has none. */
    @Nonnull
    public Set<String> getAttributeValues(@Nonnull String key) {
        // A missing attribute gives an empty immutable set, never null.
        return attributes.getOrDefault(key, Set.of());
    }

    /** The first value of the attribute. */
    @Nonnull
    public Optional<String> get(@Nonnull String key) {
        // Returns the first value in insertion order, so a name given as [x, y] yields x.
        return getAttributeValues(key).stream().findFirst();
    }

    @Override
    public boolean equals(Object o) {
        // A group with {description=[]} equals one without that key if their references match.
        return o instanceof AtlasGroup && ((AtlasGroup) o).reference.equals(reference)
                && withValues(((AtlasGroup) o).attributes).equals(withValues(attributes));
    }

    @Override
    public int hashCode() {
        // Hashes the same filtered map that equals compares, so equal groups get equal hash codes.
        return Objects.hash(reference, withValues(attributes));
    }

    /**
     * Filters a copy, because the stored map is unmodifiable and getAttributes still shows its
     * empty entries.
     */
    private static Map<String, Set<String>> withValues(Map<String, Set<String>> attributes) {
        Map<String, Set<String>> withValues = new LinkedHashMap<>(attributes);
        withValues.values().removeIf(Set::isEmpty);
        return withValues;
    }

    @Override
    public String toString() {
        return reference + " " + attributes;
    }
}
