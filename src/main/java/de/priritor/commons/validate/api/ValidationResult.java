/*
 * Collects errors and warnings for a value and nests child results under string keys, so field and
 * list-index problems form a tree. Keyed add methods create a child on first use and append
 * messages to it. Overloads taking a whole ValidationResult replace any child under that key.
 * Integer indices become string keys, so index 0 and key "0" share one child. Validity and the
 * text form walk the tree recursively.
 */
package de.priritor.commons.validate.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of validation messages: errors and warnings of a value, and a child result per field or list index.
 * A child is kept by reference, so it may be filled after it was added.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ValidationResult {

    @JsonProperty
    private final List<ValidationMessage> errors = new ArrayList<>();
    @JsonProperty
    private final List<ValidationMessage> warnings = new ArrayList<>();
    /**
     * Children keep insertion order, so the text form and the JSON list them in the order they
     * were added.
     */
    @JsonProperty
    private final Map<String, ValidationResult> children = new LinkedHashMap<>();

    @Nonnull
    public static ValidationResult create() {
        return new ValidationResult();
    }

    @Nonnull
    public static ValidationResult create(@Nullable ValidationMessage error, @Nullable ValidationMessage warning) {
        ValidationResult result = new ValidationResult();
        if (error != null) {
            result.errors.add(error);
        }
        if (warning != null) {
            result.warnings.add(warning);
        }
        return result;
    }

    public ValidationResult add(@Nonnull String key, @Nullable String error) {
        return add(key, error, null);
    }

    public ValidationResult add(@Nonnull String key, @Nullable String error, @Nullable String warning) {
        return add(key, error == null ? null : ValidationMessage.create(error), warning == null ? null : ValidationMessage.create(warning));
    }

    /**
     * Adds an error and a warning (either may be {@code null}) to the child of the key.
     */
    public ValidationResult add(@Nonnull String key, @Nullable ValidationMessage error, @Nullable ValidationMessage warning) {
        // computeIfAbsent reuses an existing child, so repeated adds under one key build up in it.
        // A call with both messages null still creates an empty child.
        ValidationResult child = children.computeIfAbsent(key, k -> new ValidationResult());
        if (error != null) {
            child.errors.add(error);
        }
        if (warning != null) {
            child.warnings.add(warning);
        }
        return this;
    }

    public ValidationResult add(@Nonnull String key, @Nonnull ValidationResult child) {
        // put replaces any existing child under this key, together with everything collected in
        // it.
        children.put(key, child);
        return this;
    }

    public ValidationResult add(int index, @Nullable String error) {
        return add(String.valueOf(index), error, null);
    }

    public ValidationResult add(int index, @Nullable String error, @Nullable String warning) {
        return add(String.valueOf(index), error, warning);
    }

    public ValidationResult add(int index, @Nonnull ValidationResult child) {
        return add(String.valueOf(index), child);
    }

    public ValidationResult addError(@Nonnull String error) {
        errors.add(ValidationMessage.create(error));
        return this;
    }

    public ValidationResult addWarning(@Nonnull String warning) {
        warnings.add(ValidationMessage.create(warning));
        return this;
    }

    /**
     * @return false if there is an error here or in any child
     */
    @JsonProperty("valid")
    public boolean isValid() {
        // The check recurses, so a result with no own errors is still invalid if a child two
        // levels down has an error. Warnings never affect validity.
        return errors.isEmpty() && children.values().stream().allMatch(ValidationResult::isValid);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        append(text, "");
        // An empty buffer means there are no messages anywhere in the tree, which prints as
        // "valid". trim drops the final newline.
        return text.length() == 0 ? "valid" : text.toString().trim();
    }

    private void append(StringBuilder text, String path) {
        errors.forEach(e -> text.append("error ").append(path).append(": ").append(e).append('\n'));
        warnings.forEach(w -> text.append("warning ").append(path).append(": ").append(w).append('\n'));
        // Each level adds /key to the path. For example, an error under child "name" of child 0
        // prints as "error /0/name: ...", while the root's own messages have an empty path and
        // print as "error : ...".
        children.forEach((key, child) -> child.append(text, path + "/" + key));
    }
}
