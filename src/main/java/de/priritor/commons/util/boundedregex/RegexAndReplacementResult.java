package de.priritor.commons.util.boundedregex;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The outcome of applying or checking regexes and replacements: the result, or the error, as message.
 */
public class RegexAndReplacementResult {

    @JsonProperty
    public final String message;
    private final boolean ok;

    public RegexAndReplacementResult(String message, boolean ok) {
        this.message = message;
        this.ok = ok;
    }

    @JsonProperty("ok")
    public boolean isOk() {
        return ok;
    }
}
