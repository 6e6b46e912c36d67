package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;

/**
 * The identifier of a user in the connector's external system, as entered for a single user sync.
 */
public class IdentifierForSingleUserSync {

    private final String identifier;

    @JsonCreator
    public IdentifierForSingleUserSync(@Nonnull @JsonProperty("identifier") String identifier) {
        this.identifier = identifier;
    }

    @Nonnull
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return identifier;
    }
}
