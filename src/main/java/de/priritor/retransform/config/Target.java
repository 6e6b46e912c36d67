package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.Objects;

/**
 * The attribute a transformation writes: a host attribute ({@code SYSTEM}, e.g. {@code ATTR_EMAIL},
 * {@code JIRA.ATTR_ORGANIZATIONS}) or a custom Crowd user attribute ({@code CROWD}, e.g. {@code azure_ID}).
 * JSON: {@code {"type": "SYSTEM", "name": "ATTR_EMAIL"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Target {

    /** The kinds of target attribute. */
    public enum Type {
        SYSTEM, CROWD
    }

    private final Type type;
    private final String name;

    @JsonCreator
    public Target(@JsonProperty("type") @Nullable Type type, @JsonProperty("name") @Nullable String name) {
        this.type = type == null ? Type.SYSTEM : type;
        this.name = name;
    }

    @Nonnull
    public static Target createSystem(@Nonnull String name) {
        return new Target(Type.SYSTEM, name);
    }

    @Nonnull
    public Type getType() {
        return type;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Target && type == ((Target) o).type && Objects.equals(name, ((Target) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return type + " " + name;
    }
}
