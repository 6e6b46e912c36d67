/*
 * Exposes a JAX-RS resource under /additionalauth that forwards each call to the
 * additional-authentication service: it creates a request from a JSON body carrying a confirmation
 * message, reports enablement for the current request, looks up a status by id and confirms by
 * token. Results are serialized with Utils.asJsonString. An unknown status or a failed
 * confirmation maps to 404, and an unparseable body maps to 400.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.InternalAdditionalAuthenticationService;
import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.commons.util.StringUtil;
import de.priritor.samlauth.api.AdditionalAuthenticationData;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/additionalauth")
@Component
public class AdditionalAuthenticationRestResource {

  private final InternalAdditionalAuthenticationService additionalAuthenticationService;
  /**
   * Parses the raw request body in createNewAdditionalAuthentication. It is built once for each
   * resource instance.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  private static final Logger logger =
      LoggerFactory.getLogger(AdditionalAuthenticationRestResource.class);

  @Inject
  public AdditionalAuthenticationRestResource(
      InternalAdditionalAuthenticationService additionalAuthenticationService) {
    this.additionalAuthenticationService = additionalAuthenticationService;
  }

  /**
   * Request body for the /new endpoint. The JsonCreator constructor binds the single
   * confirmationMessage property into the final field, so {"confirmationMessage":"Confirm export"}
   * yields that string. A body without the property passes null. With the mapper's default
   * settings, an unknown property makes parsing fail.
   */
  @JsonAutoDetect
  public static class CreateNewStatusDTO {
    private final String confirmationMessage;

    @JsonCreator
    public CreateNewStatusDTO(
        @JsonProperty("confirmationMessage") String confirmationMessage) {
      this.confirmationMessage = confirmationMessage;
    }

    public String getConfirmationMessage() {
      return confirmationMessage;
    }
  }

  /**
   * Takes the body as a plain String and parses it here, so malformed JSON becomes a logged 400
   * rather than a framework error. The confirmation message, possibly null, goes to the service
   * along with the current request, and the returned data is sent back as JSON with status 200.
   */
  @POST
  @Path("/new")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createNewAdditionalAuthentication(
      String createNewStatusDTOString, @Context HttpServletRequest request) {
    CreateNewStatusDTO createNewStatusDTO;
    try {
      createNewStatusDTO =
          objectMapper.readValue(createNewStatusDTOString, CreateNewStatusDTO.class);
    } catch (IOException e) {
      // The body comes straight from the client, so it is sanitized before logging; the exception
      // is logged as well.
      logger.warn(
          "Could not parse CreateNewStatusDTO from {}",
          StringUtil.sanitize(createNewStatusDTOString),
          e);
      return Response.status(Status.BAD_REQUEST).build();
    }
    AdditionalAuthenticationData authenticationData =
        additionalAuthenticationService.requestAuthentication(
            request, createNewStatusDTO.getConfirmationMessage());

    return Response.ok().entity(Utils.asJsonString(authenticationData)).build();
  }

  /**
   * Reports the service's enablement status for this request as JSON, always with status 200.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/enabled")
  public Response isAdditionalAuthenticationEnabled(@Context HttpServletRequest request) {
    return Response.ok()
        .entity(Utils.asJsonString(additionalAuthenticationService.getEnablementStatus(request)))
        .build();
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/status/{id}")
  public Response getStatus(
      @PathParam("id") String id, @Context HttpServletRequest request) {
    AdditionalAuthenticationStatus status = additionalAuthenticationService.getStatus(id);
    // The service returns null for an unknown id, which is answered with 404 and no body.
    if (status == null) {
      return Response.status(Status.NOT_FOUND).build();
    } else {
      return Response.ok().entity(Utils.asJsonString(status)).build();
    }
  }

  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/ack/{token}")
  public Response acknowledge(@PathParam("token") String token, @Context HttpServletRequest request) {
    // A true result gives an empty 200. A false result gives 404 whatever the reason confirmation
    // failed.
    if (additionalAuthenticationService.confirm(token)) {
      return Response.ok().build();
    } else {
      return Response.status(Status.NOT_FOUND).build();
    }
  }
}
