/*
 * Wraps one shared Jackson ObjectMapper to write objects as JSON text and to read text into trees,
 * typed objects, maps and lists. It also applies JSON Patch and JSON Merge Patch documents to
 * trees. Every method goes through the same static mapper, so its two settings apply to all reads
 * and writes. Jackson's checked processing errors are rethrown as unchecked serialization or
 * deserialization exceptions. Patch errors stay checked, so callers must handle them.
 */
package de.priritor.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;
import com.github.fge.jsonpatch.mergepatch.JsonMergePatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON reading, writing and patching with one shared Jackson {@link ObjectMapper}.
 */
public final class JSONUtil {

    /**
     * Unknown properties in the input are skipped instead of failing a read. Objects with no
     * serializable properties are written as {} instead of failing. The mapper is configured once
     * here and then only used, which is how Jackson supports sharing it across threads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JSONUtil() {
    }

    @Nonnull
    public static String asJson(@Nullable Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new JsonSerializationFailedException(e);
        }
    }

    /**
     * Parses a JSON text.
     */
    @Nonnull
    public static JsonNode asJsonNode(@Nonnull String json) {
        try {
            return objectMapper.readTree(json);
        } catch (JsonProcessingException e) {
            throw new JsonDeserializationFailedException(e);
        }
    }

    /**
     * Converts an object to the JSON tree it serializes to.
     */
    @Nonnull
    public static JsonNode asJsonNode(@Nullable Object object) {
        // A String is taken as JSON text and parsed, not turned into a text node. For example,
        // "[1,2]" gives an array node, and text that is not valid JSON throws
        // JsonDeserializationFailedException.
        if (object instanceof String) {
            return asJsonNode((String) object);
        }
        return objectMapper.valueToTree(object);
    }

    public static <T> T fromJson(@Nonnull String json, @Nonnull Class<T> type) {
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new JsonDeserializationFailedException(e);
        }
    }

    public static <T> T fromJson(@Nonnull JsonNode json, @Nonnull Class<T> type) {
        try {
            return objectMapper.treeToValue(json, type);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new JsonDeserializationFailedException(e);
        }
    }

    /** Reads a JSON object as a map; an empty (or blank) text, e.g. an empty request body, gives an empty map. */
    public static <K, V> Map<K, V> deserializeMap(@Nonnull String json, @Nonnull Class<K> keyType, @Nonnull Class<V> valueType) {
        // Empty or blank text returns a new empty LinkedHashMap before Jackson is involved. For
        // example, "  " gives {}.
        if (json.isBlank()) {
            return new LinkedHashMap<>();
        }
        try {
            // constructMapType builds the full Map type, so keys and values are converted to
            // keyType and valueType instead of Jackson's default types.
            return objectMapper.readValue(json, objectMapper.getTypeFactory().constructMapType(Map.class, keyType, valueType));
        } catch (JsonProcessingException e) {
            throw new JsonDeserializationFailedException(e);
        }
    }

    public static <T> List<T> deserializeList(@Nonnull String json, @Nonnull Class<T> elementType) {
        try {
            // Unlike deserializeMap there is no blank shortcut, so empty text is passed to Jackson
            // as it is.
            return objectMapper.readValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (JsonProcessingException e) {
            throw new JsonDeserializationFailedException(e);
        }
    }

    /**
     * Applies a JSON Patch (RFC 6902). The target is not changed.
     */
    @Nonnull
    public static JsonNode applyPatch(@Nonnull JsonNode target, @Nonnull JsonNode patch) throws JsonPatchFailedException {
        try {
            // The patch node is first read into operations, and a malformed patch fails there with
            // IOException. An operation that fails while applying, such as a test that does not
            // match, fails with JsonPatchException. Both become the checked
            // JsonPatchFailedException.
            return JsonPatch.fromJson(patch).apply(target);
        } catch (IOException | JsonPatchException e) {
            throw new JsonPatchFailedException(e);
        }
    }

    /**
     * Applies a JSON Merge Patch (RFC 7386). The target is not changed.
     */
    @Nonnull
    public static JsonNode applyMergePatch(@Nonnull JsonNode target, @Nonnull JsonNode patch) throws JsonPatchFailedException {
        try {
            // Reading the merge patch and applying it can only fail with JsonPatchException here,
            // so that is the only exception caught.
            return JsonMergePatch.fromJson(patch).apply(target);
        } catch (JsonPatchException e) {
            throw new JsonPatchFailedException(e);
        }
    }

    /**
     * A patch could not be read or applied.
     */
    public static class JsonPatchFailedException extends Exception {
        public JsonPatchFailedException(Throwable cause) {
            // The cause's message becomes this exception's own message, so getMessage reports the
            // underlying reason directly.
            super(cause.getMessage(), cause);
        }
    }

    public static class JsonDeserializationFailedException extends RuntimeException {
        public JsonDeserializationFailedException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    public static class JsonSerializationFailedException extends RuntimeException {
        public JsonSerializationFailedException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }
}
