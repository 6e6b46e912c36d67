package de.priritor.commons.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import de.priritor.commons.util.JSONUtil;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;
import org.codehaus.groovy.runtime.InvokerHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON-like tree of maps, lists and strings. Values are found with Groovy expressions that are evaluated on
 * the tree, e.g. {@code error.message} or {@code findAll{ it.USERID?.first() == "x" }}.
 */
@JsonDeserialize(using = StructuredData.Deserializer.class)
public interface StructuredData {

    String ROOT_VARIABLE = "structuredDataRoot";

    @Nonnull
    static MapStructuredData create() {
        return new MapStructuredData();
    }

    /**
     * Wraps maps, collections, strings, numbers, booleans, JSON nodes and other structured data. Other objects are
     * converted as Jackson serializes them. {@code null} gives an empty map.
     */
    @Nonnull
    static StructuredData create(@Nullable Object value) {
        if (value == null) {
            return create();
        }
        if (value instanceof StructuredData) {
            return (StructuredData) value;
        }
        if (value instanceof Map) {
            MapStructuredData map = new MapStructuredData();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), v == null ? null : create(v)));
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> collection = value instanceof Collection ? (Collection<?>) value : List.of((Object[]) value);
            ListStructuredData list = new ListStructuredData();
            collection.forEach(v -> list.add(v == null ? null : create(v)));
            return list;
        }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return new StringStructuredData(value.toString());
        }
        if (value instanceof JsonNode) {
            JsonNode node = (JsonNode) value;
            if (node.isObject()) {
                MapStructuredData map = new MapStructuredData();
                node.fields().forEachRemaining(e -> map.put(e.getKey(), e.getValue().isNull() ? null : create(e.getValue())));
                return map;
            }
            if (node.isArray()) {
                ListStructuredData list = new ListStructuredData();
                node.forEach(e -> list.add(e.isNull() ? null : create(e)));
                return list;
            }
            return node.isNull() || node.isMissingNode() ? create() : new StringStructuredData(node.asText());
        }
        return create(JSONUtil.asJsonNode(value));
    }

    /**
     * Parses a JSON text; numbers and booleans become strings.
     *
     * @throws StructuredDataException if the text is no JSON
     */
    @Nonnull
    static StructuredData parseJson(@Nullable String json) {
        if (json == null || json.trim().isEmpty()) {
            return create();
        }
        try {
            return create(JSONUtil.asJsonNode(json));
        } catch (RuntimeException e) {
            throw new StructuredDataException("Parsing JSON failed: " + e.getMessage());
        }
    }

    /**
     * Compiles a Groovy find expression once; it is evaluated on the data, as in {@code data.error.message}. The
     * returned script is only a template and may be shared by threads.
     */
    @Nonnull
    static Script prepareFind(@Nonnull String groovyExpression) {
        return new GroovyShell().parse(ROOT_VARIABLE + "." + groovyExpression);
    }

    /**
     * Evaluates a find expression prepared by {@link #prepareFind(String)} with this data as its delegate.
     *
     * @return the value found, or {@code null} when the expression finds nothing
     */
    @Nullable
    default StructuredData find(@Nonnull Script expression) {
        Binding binding = new Binding();
        binding.setVariable(ROOT_VARIABLE, toPlain(this));
        try {
            Object result = InvokerHelper.createScript(expression.getClass(), binding).run();
            return result == null ? null : create(result);
        } catch (MissingPropertyException | MissingMethodException | NullPointerException | ClassCastException e) {
            return null;
        }
    }

    @Nonnull
    default StructuredData findOrEmpty(@Nonnull Script expression) {
        StructuredData found = find(expression);
        return found == null ? create() : found;
    }

    /**
     * @return the string found, or {@code null}
     */
    @Nullable
    default String findString(@Nonnull Script expression) {
        StructuredData found = find(expression);
        return found == null ? null : found.asString();
    }

    default boolean isList() {
        return false;
    }

    default boolean isMap() {
        return false;
    }

    default boolean isString() {
        return false;
    }

    boolean isEmpty();

    @Nonnull
    default MapStructuredData asMap() {
        throw new StructuredDataException("Not a map: " + this);
    }

    /**
     * @return this list, or a list holding this string
     */
    @Nonnull
    default ListStructuredData asList() {
        throw new StructuredDataException("Not a list: " + this);
    }

    /**
     * @return the string, the only string of a list, {@code null} for empty data, else the data as JSON
     */
    @Nullable
    default String asString() {
        return isEmpty() ? null : JSONUtil.asJson(this);
    }

    @Nonnull
    default List<String> asStringList() {
        List<String> strings = new ArrayList<>();
        if (!isEmpty()) {
            for (StructuredData element : asList()) {
                strings.add(element == null ? null : element.asString());
            }
        }
        return strings;
    }

    /**
     * @return this map as plain Java maps, lists and strings
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    default Map<String, Object> asStringMap() {
        return isEmpty() ? new LinkedHashMap<>() : (Map<String, Object>) toPlain(asMap());
    }

    /**
     * Puts a value into this map.
     *
     * @throws StructuredDataException if this is no map
     */
    default StructuredData put(@Nonnull String key, @Nullable Object value) {
        throw new StructuredDataException("Cannot put " + key + " into " + this);
    }

    /**
     * Merges this data into the target: maps are merged key by key, other values of this data replace those of the
     * target. Neither is changed.
     *
     * @return the merged data
     */
    @Nonnull
    default StructuredData mergeInto(@Nullable StructuredData target) {
        if (target == null || target.isEmpty() || !target.isMap() || !isMap()) {
            return isEmpty() && target != null ? target : this;
        }
        MapStructuredData merged = new MapStructuredData();
        merged.putAll(target.asMap());
        for (Map.Entry<String, StructuredData> entry : asMap().entrySet()) {
            StructuredData existing = merged.get(entry.getKey());
            merged.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().mergeInto(existing));
        }
        return merged;
    }

    /**
     * Converts structured data to plain maps, lists and strings, as Groovy expressions see it.
     */
    @Nullable
    static Object toPlain(@Nullable StructuredData data) {
        if (data == null) {
            return null;
        }
        if (data.isMap()) {
            Map<String, Object> map = new LinkedHashMap<>();
            data.asMap().forEach((k, v) -> map.put(k, toPlain(v)));
            return map;
        }
        if (data.isList()) {
            List<Object> list = new ArrayList<>();
            for (Iterator<StructuredData> it = data.asList().iterator(); it.hasNext(); ) {
                list.add(toPlain(it.next()));
            }
            return list;
        }
        return data.asString();
    }

    /**
     * Reads any JSON value as structured data, as the declared subtype when that is a map or list.
     */
    class Deserializer extends JsonDeserializer<StructuredData> {
        @Override
        public StructuredData deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            JsonNode node = parser.readValueAsTree();
            return create(node);
        }
    }
}
