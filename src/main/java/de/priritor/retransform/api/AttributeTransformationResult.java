package de.priritor.retransform.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What an {@link AttributeTransformer} computed: values for the target, or "drop" (leave the target attribute as it
 * is) or "drop all" (skip the whole user). JSON: {@code {"values": [...], "drop": false, "dropAll": false}}.
 */
public final class AttributeTransformationResult {

    private static final AttributeTransformationResult DROP = new AttributeTransformationResult(null, true, false);
    private static final AttributeTransformationResult DROP_ALL = new AttributeTransformationResult(null, false, true);

    private final List<String> values;
    private final boolean drop;
    private final boolean dropAll;

    @JsonCreator
    private AttributeTransformationResult(@JsonProperty("values") @Nullable List<String> values,
                                          @JsonProperty("drop") boolean drop, @JsonProperty("dropAll") boolean dropAll) {
        this.values = values == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
        this.drop = drop;
        this.dropAll = dropAll;
    }

    @Nonnull
    public static AttributeTransformationResult of(@Nonnull List<String> values) {
        return new AttributeTransformationResult(values, false, false);
    }

    /** The target attribute is left out: it keeps what it has. */
    @Nonnull
    public static AttributeTransformationResult drop() {
        return DROP;
    }

    /** The whole user is skipped. */
    @Nonnull
    public static AttributeTransformationResult dropAll() {
        return DROP_ALL;
    }

    public boolean isDropAll() {
        return dropAll;
    }

    public boolean isDrop() {
        return drop;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * @return a mutable copy of the values; empty for drop and drop all
     */
    @Nonnull
    public List<String> getValues() {
        return new ArrayList<>(values);
    }

    @JsonIgnore
    @Nullable
    public String getFirstValue() {
        return values.isEmpty() ? null : values.get(0);
    }
}
