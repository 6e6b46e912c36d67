package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.retransform.api.AttributeTransformationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The attribute transformations of one user: the result of each transformer, by target attribute, and the attributes
 * the user gets from them (targets whose result is "drop" are left out). If one result is "drop all", the user is
 * filtered out. JSON: {@code {"dropAll": false, "results": {...}, "transformedAttributes": {...}}}.
 */
@JsonPropertyOrder({"dropAll", "results", "transformedAttributes"})
@JsonIgnoreProperties(value = {"dropAll"}, allowGetters = true)
public class TransformationResults {

    private final Map<String, AttributeTransformationResult> results;
    private final Map<String, List<String>> transformedAttributes;

    @JsonCreator
    public TransformationResults(@Nullable @JsonProperty("results") Map<String, AttributeTransformationResult> results,
                                 @Nullable @JsonProperty("transformedAttributes") Map<String, List<String>> transformedAttributes) {
        this.results = results == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(results));
        this.transformedAttributes = transformedAttributes == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(transformedAttributes));
    }

    /**
     * Results only, no transformed attributes; used when a result is "drop all".
     */
    @Nonnull
    public static TransformationResults create(@Nonnull Map<String, AttributeTransformationResult> results) {
        return new TransformationResults(results, null);
    }

    @Nonnull
    public static TransformationResults create(@Nonnull Map<String, AttributeTransformationResult> results,
                                               @Nonnull Map<String, List<String>> transformedAttributes) {
        return new TransformationResults(results, transformedAttributes);
    }

    /**
     * No transformations and no attributes; the user is not filtered out.
     */
    @Nonnull
    public static TransformationResults createEmptyNonDrop() {
        return new TransformationResults(null, null);
    }

    /**
     * The lookup attribute without transformations, for connectors that do not transform: the value of the attribute
     * in the connector's attributes or else in the auxiliary attributes.
     *
     * @return the attribute's values; empty if neither has it
     */
    @Nonnull
    public static AttributeTransformationResult createPasstrough(@Nullable Map<String, ?> connectorAttributes, @Nullable Map<String, ?> auxAttributes,
                                                                 @Nonnull String attributeName) {
        if (connectorAttributes != null && connectorAttributes.get(attributeName) != null) {
            return AttributeTransformationResult.of(toValues(connectorAttributes.get(attributeName)));
        }
        if (auxAttributes != null && auxAttributes.get(attributeName) != null) {
            return AttributeTransformationResult.of(toValues(auxAttributes.get(attributeName)));
        }
        return AttributeTransformationResult.of(Collections.emptyList());
    }

    /**
     * All attributes without transformations, for connectors that do not transform: the auxiliary attributes and the
     * connector's attributes, the connector's winning.
     */
    @Nonnull
    public static TransformationResults createPassthrough(@Nullable MapStructuredData connectorAttributes, @Nullable MapStructuredData auxAttributes) {
        final Map<String, List<String>> transformedAttributes = new LinkedHashMap<>();
        for (MapStructuredData attributes : new MapStructuredData[]{auxAttributes, connectorAttributes}) {
            if (attributes != null) {
                attributes.forEach((key, value) -> {
                    if (value != null) {
                        transformedAttributes.put(key, toValues(value));
                    }
                });
            }
        }
        final Map<String, AttributeTransformationResult> results = new LinkedHashMap<>();
        transformedAttributes.forEach((key, values) -> results.put(key, AttributeTransformationResult.of(values)));
        return new TransformationResults(results, transformedAttributes);
    }

    @Nonnull
    private static List<String> toValues(@Nonnull Object value) {
        if (value instanceof StructuredData) {
            final StructuredData data = (StructuredData) value;
            if (data.isList()) {
                return nonNull(data.asStringList());
            }
            final String string = data.asString();
            return string == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(string));
        }
        if (value instanceof Collection) {
            final List<String> values = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                if (element != null) {
                    values.addAll(toValues(element));
                }
            }
            return values;
        }
        return new ArrayList<>(Collections.singletonList(String.valueOf(value)));
    }

    @Nonnull
    private static List<String> nonNull(@Nonnull List<String> values) {
        final List<String> ret = new ArrayList<>(values);
        ret.removeIf(Objects::isNull);
        return ret;
    }

    /**
     * @return true if a transformation result is "drop all", i.e. the user is filtered out
     */
    public boolean isDropAll() {
        return results.values().stream().anyMatch(result -> result != null && result.isDropAll());
    }

    /**
     * @return the result of each transformer, by target attribute
     */
    @Nonnull
    public Map<String, AttributeTransformationResult> getResults() {
        return results;
    }

    /**
     * @return the values of each target attribute that was not dropped
     */
    @Nonnull
    public Map<String, List<String>> getTransformedAttributes() {
        return transformedAttributes;
    }
}
