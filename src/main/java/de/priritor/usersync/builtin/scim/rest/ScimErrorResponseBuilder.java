/*
 * Assembles a SCIM error response. The setters record detail, scimType and HTTP status and return
 * the builder for chaining. build serializes these values into a pretty-printed JSON body under
 * the SCIM error schema and adds the shared ccNoCache cache control.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static de.priritor.usersync.builtin.scim.rest.AbstractResource.ccNoCache;

public class ScimErrorResponseBuilder {

    private static final Logger logger = LoggerFactory.getLogger(ScimErrorResponseBuilder.class);

    @Nonnull
    private static final String SCHEMA = "urn:ietf:params:scim:api:messages:2.0:Error";

    @Nullable
    private String detail;

    @Nullable
    private String scimType;

    /**
     * Stays 0 until one of the status setters is called. Both overloads write this same field, so
     * the last call wins.
     */
    private int status;

    @Nonnull
    public ScimErrorResponseBuilder detail(@Nonnull String detail) {
        this.detail = detail;
        return this;
    }

    @Nonnull
    public ScimErrorResponseBuilder status(int status) {
        this.status = status;
        return this;
    }

    @Nonnull
    public ScimErrorResponseBuilder status(@Nonnull Response.Status status) {
        this.status = status.getStatusCode();
        return this;
    }

    @Nonnull
    public ScimErrorResponseBuilder scimType(@Nonnull String scimType) {
        this.scimType = scimType;
        return this;
    }

    @SuppressWarnings("squid:S3776")
    @Nonnull
    public Response build() {
        final ObjectMapper mapper = new ObjectMapper();
        final ObjectNode root = mapper.createObjectNode();
        final ArrayNode schemas = mapper.createArrayNode();
        schemas.add(SCHEMA);
        root.set("schemas", schemas);
        // scimType and detail are left out of the JSON when they were never set, rather than
        // written as null.
        if (scimType != null) {
            root.put("scimType", scimType);
        }
        if (detail != null) {
            root.put("detail", detail);
        }
        // The status goes into the body as a string but into the HTTP response as a number. For
        // status 404 and detail "User not found", the body is schemas holding SCHEMA, then
        // "detail":"User not found" and "status":"404".
        root.put("status", String.valueOf(status));
        try {
            final String body = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root);
            logger.debug(body);
            return Response.status(status).entity(body).cacheControl(ccNoCache).build();
        } catch (IOException e) {
            logger.error("Creating response body failed.", e);
            // If serialization fails, a plain-text 500 replaces the intended status and body.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Creating response body failed").cacheControl(ccNoCache).build();
        }
    }
}
