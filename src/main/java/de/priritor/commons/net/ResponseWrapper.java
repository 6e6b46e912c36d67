/*
 * Holds either a completed HTTP response, with its status, body text and headers, or the exception
 * that prevented one, with code 0. Both constructors fill errorMessage, which is null only for 2xx
 * responses and can be replaced later with setErrorMessage; the body can be reread as a JSON node
 * or as structured data.
 */
package de.priritor.commons.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP response read whole, or the exception that stopped the request (code 0).
 */
public class ResponseWrapper {

    private final int code;
    private final String body;
    private final Map<String, List<String>> headers;
    private final Exception exception;
    private String errorMessage;

    public ResponseWrapper(int code, @Nullable String body, @Nonnull Map<String, List<String>> headers, @Nullable String message) {
        this.code = code;
        this.body = body;
        // A case-insensitive TreeMap lets getHeaders find Content-Type whatever case the server or
        // client used for the name.
        this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.headers.putAll(headers);
        this.exception = null;
        // Example: code 503 with message Service Unavailable gives HTTP 503 Service Unavailable; a
        // 2xx code gives null.
        this.errorMessage = isSuccess() ? null : "HTTP " + code + (message == null || message.isEmpty() ? "" : " " + message);
    }

    public ResponseWrapper(@Nonnull Exception exception) {
        this.code = 0;
        this.body = null;
        this.headers = Collections.emptyMap();
        this.exception = exception;
        // Exceptions without a message fall back to their simple class name, so the message is
        // never null for this form.
        this.errorMessage = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return exception == null && code >= 200 && code < 300;
    }

    public boolean isNotFound() {
        return code == 404;
    }

    /**
     * @return what went wrong, or {@code null} for a success without a message set
     */
    @Nullable
    public String getMessage() {
        return errorMessage;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    /**
     * @return the body as JSON; a missing node when there is no body
     */
    @Nonnull
    public JsonNode getBodyAsJsonNode() {
        return body == null || body.trim().isEmpty() ? MissingNode.getInstance() : JSONUtil.asJsonNode(body);
    }

    /**
     * @return the body as structured data; empty when there is no body
     */
    @Nonnull
    public StructuredData getBodyAsStructuredData() {
        // parseJson gives an empty map for a null or blank body and throws StructuredDataException
        // for text that is not JSON.
        return StructuredData.parseJson(body);
    }

    @Nullable
    public String getHeader(@Nonnull String name) {
        List<String> values = getHeaders(name);
        // With several values for one name, only the first is returned.
        return values.isEmpty() ? null : values.get(0);
    }

    @Nonnull
    public List<String> getHeaders(@Nonnull String name) {
        return headers.getOrDefault(name, Collections.emptyList());
    }

    @Nullable
    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "ResponseWrapper{code=" + code + ", message=" + errorMessage + "}";
    }
}
