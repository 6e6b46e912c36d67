/*
 * Turns a WebSudoRequiredException into an HTTP 401 Unauthorized response, with the exception
 * rendered as JSON by ExceptionEntity as its body.
 */
package de.priritor.reconfigure;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Specific exception mapper providing a suitable error response.
 */
@Provider
public class WebSudoRequiredExceptionMapper implements ExceptionMapper<WebSudoRequiredException> {

  @Override
  public Response toResponse(WebSudoRequiredException exception) {
    return Response.status(Response.Status.UNAUTHORIZED)
      .entity(new ExceptionEntity(exception).asJson())
      .build();
  }

}
