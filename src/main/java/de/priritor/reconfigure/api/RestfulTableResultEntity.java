/*
 * Holds a page of rows and their total count, serializes both fields through their Jackson
 * annotations and turns them into a JSON response that must not be cached.
 */
package de.priritor.reconfigure.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.JSONUtil;

import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A page of rows for a RESTful table, with the total number of rows.
 */
public class RestfulTableResultEntity<T> {

    /**
     * Sent with every response so that browsers and proxies neither store nor reuse a page of
     * rows.
     */
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    @JsonProperty
    private final List<T> results;
    @JsonProperty
    private final int total;

    /**
     * The total equals the list size, for when the list holds every row; a null list throws here
     * on size().
     */
    public RestfulTableResultEntity(List<T> results) {
        this(results, results.size());
    }

    public RestfulTableResultEntity(List<T> results, int total) {
        this.results = results;
        this.total = total;
    }

    public Response toResponse() {
        return Response.ok(JSONUtil.asJson(this), MediaType.APPLICATION_JSON_TYPE).cacheControl(CC_NO_CACHE).build();
    }
}
