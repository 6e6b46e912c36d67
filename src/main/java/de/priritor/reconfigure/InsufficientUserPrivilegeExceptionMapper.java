/*
 * Turns an InsufficientUserPrivilegeException thrown from a JAX-RS resource into an HTTP 403
 * Forbidden response whose body is the exception rendered as JSON by ExceptionEntity.
 */
package de.priritor.reconfigure;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Specific exception mapper providing a suitable error response.
 */
@Provider
public class InsufficientUserPrivilegeExceptionMapper implements ExceptionMapper<InsufficientUserPrivilegeException> {

  @Override
  public Response toResponse(InsufficientUserPrivilegeException exception) {
    return Response.status(Response.Status.FORBIDDEN)
      .entity(new ExceptionEntity(exception).asJson())
      .build();
  }

}
