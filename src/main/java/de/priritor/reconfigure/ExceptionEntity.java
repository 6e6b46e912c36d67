package de.priritor.reconfigure;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.JSONUtil;

/**
 * The JSON body of an error response: the exception's type and message.
 */
public class ExceptionEntity {

    @JsonProperty
    private final String type;
    @JsonProperty
    private final String message;

    public ExceptionEntity(Throwable throwable) {
        this.type = throwable.getClass().getSimpleName();
        this.message = throwable.getMessage();
    }

    public String asJson() {
        return JSONUtil.asJson(this);
    }
}
