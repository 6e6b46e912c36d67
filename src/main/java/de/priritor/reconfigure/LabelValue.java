package de.priritor.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An option of a select field: the label shown and the value sent.
 */
public class LabelValue<T> {

    @JsonProperty
    private final String label;
    @JsonProperty
    private final T value;

    @JsonCreator
    public LabelValue(@JsonProperty("label") String label, @JsonProperty("value") T value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public T getValue() {
        return value;
    }
}
