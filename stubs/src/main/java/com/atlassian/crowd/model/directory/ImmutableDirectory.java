// Stand-in for the Atlassian host API: Crowd's immutable directory and its builder.
package com.atlassian.crowd.model.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/** An unchangeable {@link Directory}; {@link #newBuilder()} makes one. */
public final class ImmutableDirectory implements Directory {

    private final Long id;
    private final String name;
    private final String description;
    private final boolean active;
    private final DirectoryType type;
    private final Set<OperationType> allowedOperations;
    private final Map<String, String> attributes;

    private ImmutableDirectory(Builder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        active = builder.active;
        type = builder.type;
        allowedOperations = builder.allowedOperations.isEmpty()
                ? Set.of() : Set.copyOf(EnumSet.copyOf(builder.allowedOperations));
        attributes = Map.copyOf(builder.attributes);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** A builder holding the directory's values. */
    public static Builder newBuilder(Directory directory) {
        return new Builder().setId(directory.getId()).setName(directory.getName())
                .setDescription(directory.getDescription()).setActive(directory.isActive())
                .setType(directory.getType()).setAllowedOperations(directory.getAllowedOperations())
                .setAttributes(directory.getAttributes());
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /** Builds an {@link ImmutableDirectory}. */
    public static final class Builder {

        private Long id;
        private String name;
        private String description = "";
        private boolean active = true;
        private DirectoryType type = DirectoryType.INTERNAL;
        private Set<OperationType> allowedOperations = Set.of();
        private Map<String, String> attributes = Map.of();

        private Builder() {
        }

        public Builder setId(Long id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description == null ? "" : description;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setType(DirectoryType type) {
            this.type = type;
            return this;
        }

        public Builder setAllowedOperations(Set<OperationType> allowedOperations) {
            this.allowedOperations = allowedOperations;
            return this;
        }

        public Builder setAttributes(Map<String, String> attributes) {
            this.attributes = attributes;
            return this;
        }

        public ImmutableDirectory build() {
            return new ImmutableDirectory(this);
        }
    }
}
