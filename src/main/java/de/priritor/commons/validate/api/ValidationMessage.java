/*
 * Holds a user message and an optional documentation link, both fixed once created through one of
 * two factories. A null link is left out of the JSON output.
 */
package de.priritor.commons.validate.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A message for the user, with an optional link to documentation.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValidationMessage {

    @JsonProperty
    private final String message;
    @JsonProperty
    private final String link;

    private ValidationMessage(String message, String link) {
        this.message = message;
        this.link = link;
    }

    @Nonnull
    public static ValidationMessage create(@Nonnull String message) {
        return new ValidationMessage(message, null);
    }

    @Nonnull
    public static ValidationMessage create(@Nonnull String message, @Nullable String link) {
        return new ValidationMessage(message, link);
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        // For example, message "Bad port" with link "docs" prints as "Bad port (docs)"; without a
        // link, only the message is printed.
        return link == null ? message : message + " (" + link + ")";
    }
}
