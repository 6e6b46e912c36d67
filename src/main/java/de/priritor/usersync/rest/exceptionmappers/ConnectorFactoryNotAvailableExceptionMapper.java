/*
 * Turns a ConnectorFactoryNotAvailableException that escapes a JAX-RS resource into a 404
 * response. Its body is the exception wrapped in an ExceptionEntity and converted to JSON by
 * JSONUtil, and @Provider lets the runtime register the mapper.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ConnectorFactoryNotAvailableExceptionMapper implements ExceptionMapper<ConnectorFactoryNotAvailableException> {
    public Response toResponse(ConnectorFactoryNotAvailableException e) {
        return Response.status(Response.Status.NOT_FOUND).entity(JSONUtil.asJson(new ExceptionEntity(e))).build();
    }
}
