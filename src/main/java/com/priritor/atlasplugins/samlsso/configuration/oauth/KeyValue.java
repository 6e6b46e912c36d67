package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A name and a value, e.g. an additional request parameter or header sent to an OAuth 2 endpoint.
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
