package de.priritor.reconfigure.frontenddefinition;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Javascript function of a frontend definition, as the frontend rebuilds it: name, argument names and body.
 */
public class JavascriptFunctionModel {

    @JsonProperty
    private final String type = "javascriptFunction";
    @JsonProperty
    private final String name;
    @JsonProperty
    private final String[] args;
    @JsonProperty
    private final String code;

    public JavascriptFunctionModel(String name, String[] args, String code) {
        this.name = name;
        this.args = args;
        this.code = code;
    }
}
