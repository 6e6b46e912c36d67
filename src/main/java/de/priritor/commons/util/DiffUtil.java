/*
 * Converts both inputs to Jackson trees and walks them together, recording a Change for each leaf
 * whose text differs, with a JSON Pointer path. Objects are compared over the union of their field
 * names and arrays index by index; anything else, including an object against an array, is
 * compared as one value.
 */
package de.priritor.commons.util;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Lists the values that differ between two objects, compared as the JSON they serialize to (a string is read as
 * JSON text).
 */
public final class DiffUtil {

    private DiffUtil() {
    }

    @Nonnull
    public static List<Change> diff(@Nullable Object oldObject, @Nullable Object newObject) {
        List<Change> changes = new ArrayList<>();
        // The root path is empty, so two differing plain values give one change whose path is
        // empty.
        diff("", toNode(oldObject), toNode(newObject), changes);
        return changes;
    }

    @Nullable
    private static JsonNode toNode(@Nullable Object object) {
        return object == null ? null : JSONUtil.asJsonNode(object);
    }

    private static void diff(String path, @Nullable JsonNode oldNode, @Nullable JsonNode newNode, List<Change> changes) {
        if (oldNode != null && newNode != null && oldNode.isObject() && newNode.isObject()) {
            Set<String> names = new LinkedHashSet<>();
            // Field names of the old object come first, then names only the new one has, which
            // fixes the order of the changes.
            oldNode.fieldNames().forEachRemaining(names::add);
            newNode.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                // Escaping tilde before slash follows JSON Pointer: key a/b becomes /a~1b, whereas
                // the reverse order would give /a~01b. A field absent on one side comes back null
                // from get and is recorded as a missing value.
                diff(path + "/" + name.replace("~", "~0").replace("/", "~1"), oldNode.get(name), newNode.get(name), changes);
            }
        } else if (oldNode != null && newNode != null && oldNode.isArray() && newNode.isArray()) {
            // Walking to the longer length reports removed or added elements: old [1,2] and new
            // [1] give one change, /1: 2 -> null.
            for (int i = 0; i < Math.max(oldNode.size(), newNode.size()); i++) {
                diff(path + "/" + i, oldNode.get(i), newNode.get(i), changes);
            }
        } else if (!Objects.equals(asValue(oldNode), asValue(newNode))) {
            changes.add(new Change(path, asValue(oldNode), asValue(newNode)));
        }
    }

    @Nullable
    private static String asValue(@Nullable JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        // Value nodes compare by their text, containers by their JSON text.
        return node.isValueNode() ? node.asText() : node.toString();
    }

    /**
     * One changed value: its JSON Pointer path, the old and the new value ({@code null} where there is none).
     */
    public static class Change {
        private final String path;
        private final String oldValue;
        private final String newValue;

        public Change(@Nonnull String path, @Nullable String oldValue, @Nullable String newValue) {
            this.path = path;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        @Nonnull
        public String getPath() {
            return path;
        }

        @Nullable
        public String getOldValue() {
            return oldValue;
        }

        @Nullable
        public String getNewValue() {
            return newValue;
        }

        @Override
        public String toString() {
            return path + ": " + oldValue + " -> " + newValue;
        }
    }
}
