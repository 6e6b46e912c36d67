package de.priritor.usersync.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A key and its value, e.g. a group's id and name, for lists in the frontend.
 */
public class KeyValue {

    private final String key;
    private final String value;

    @JsonCreator
    public KeyValue(@JsonProperty("key") String key, @JsonProperty("value") String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
