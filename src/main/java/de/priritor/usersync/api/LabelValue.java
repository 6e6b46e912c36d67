package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An option of a select field: the label shown and the value sent.
 *
 * @param <L> label type
 * @param <V> value type
 */
public class LabelValue<L, V> {

    private final L label;
    private final V value;

    @JsonCreator
    public LabelValue(@JsonProperty("label") L label, @JsonProperty("value") V value) {
        this.label = label;
        this.value = value;
    }

    public L getLabel() {
        return label;
    }

    public V getValue() {
        return value;
    }
}
