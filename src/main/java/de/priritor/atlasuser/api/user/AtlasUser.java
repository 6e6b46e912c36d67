package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.impl.AttributeNames;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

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
 * A user as multi-valued attributes (see {@link AttributeNames} for the names with a meaning) and the reference
 * that finds it. A user read from a directory has all its attributes; a user to write has those to change, an
 * attribute with no values meaning "remove it".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class AtlasUser {

    private final AtlasUserReference reference;
    private final Map<String, Set<String>> attributes;

    @JsonCreator
    public AtlasUser(@JsonProperty("reference") @Nonnull AtlasUserReference reference,
            @JsonProperty("attributes") @Nullable Map<String, ? extends Collection<String>> attributes) {
        this.reference = Objects.requireNonNull(reference, "reference");
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        if (attributes != null) {
            attributes.forEach((key, values) -> copy.put(key, Collections.unmodifiableSet(new LinkedHashSet<>(values))));
        }
        this.attributes = Collections.unmodifiableMap(copy);
    }

    @Nonnull
    public static AtlasUserBuilder builder() {
        return new AtlasUserBuilder();
    }

    @Nonnull
    public AtlasUserReference getReference() {
        return reference;
    }

    @Nonnull
    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    @Nonnull
    public Set<String> getAttributeKeys() {
        return attributes.keySet();
    }

    /** The values of the attribute; empty if it has none. */
    @Nonnull
    public Set<String> getAttributeValues(@Nonnull String key) {
        return attributes.getOrDefault(key, Set.of());
    }

    /** The first value of the attribute. */
    @Nonnull
    public Optional<String> get(@Nonnull String key) {
        return getAttributeValues(key).stream().findFirst();
    }

    public boolean isActive() {
        return get(AttributeNames.ACTIVE).map(Boolean::parseBoolean).orElse(false);
    }

    /** The user name, or null if this user does not have it. */
    @Nullable
    public String getName() {
        return get(AttributeNames.NAME).orElse(null);
    }

    @Override
    public String toString() {
        return reference + " " + attributes;
    }
}
