package de.priritor.reconfigure;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Helpers for resources and nested data.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @param path the resource's absolute path on the plug-in's classpath, e.g. {@code /scim/Schemas.json}
     * @return its UTF-8 text
     * @throws UncheckedIOException if the resource is missing or cannot be read
     */
    public static String readFromClasspath(String path) {
        try (InputStream in = Utils.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new UncheckedIOException(new IOException("Resource not found: " + path));
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the entries of a nested map into a flat one, keys joined by '-': {@code {a: {b: 1}}} with prefix p
     * becomes {@code p-a-b = 1}.
     */
    public static void flattenAndIntegrateWithPrefix(Map<String, Object> destination, String prefix, Map<String, ?> source) {
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            String key = prefix + "-" + entry.getKey();
            if (entry.getValue() instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, ?> nested = (Map<String, ?>) entry.getValue();
                flattenAndIntegrateWithPrefix(destination, key, nested);
            } else {
                destination.put(key, entry.getValue());
            }
        }
    }
}
