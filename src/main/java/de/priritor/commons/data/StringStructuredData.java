/*
 * A single text value in the structured-data tree, compared and hashed by its text and written to
 * JSON as a bare string through the JsonValue getter.
 */
package de.priritor.commons.data;

import com.fasterxml.jackson.annotation.JsonValue;

import javax.annotation.Nonnull;
import java.util.Collections;
import java.util.Objects;

/**
 * A string leaf of structured data; numbers and booleans are kept as their text.
 */
final class StringStructuredData implements StructuredData {

    private final String value;

    StringStructuredData(@Nonnull String value) {
        this.value = value;
    }

    @Override
    public boolean isString() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return value.isEmpty();
    }

    @JsonValue
    @Nonnull
    @Override
    public String asString() {
        return value;
    }

    @Nonnull
    @Override
    public ListStructuredData asList() {
        // Each call builds a new one-element list holding this leaf, so a string can be iterated
        // like a list, as asStringList does.
        return new ListStructuredData(Collections.singletonList(this));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringStructuredData && Objects.equals(value, ((StringStructuredData) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
