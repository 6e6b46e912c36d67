package de.priritor.reconfigure.analytics;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;

import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * The analytics preview: the payload the analytics would carry at a consent level, built and shown, not sent.
 */
@Component
@Path("/analytics")
public class AnalyticsPreviewRestResource {

  private static final CacheControl CC_NO_CACHE = CacheControl.valueOf("no-cache, no-store, must-revalidate");

  private final PrivilegeChecker privilegeChecker;
  private final AnalyticsProvider analyticsProvider;

  @Inject
  public AnalyticsPreviewRestResource(PrivilegeChecker privilegeChecker, AnalyticsProvider analyticsProvider) {
    this.privilegeChecker = privilegeChecker;
    this.analyticsProvider = analyticsProvider;
  }

  /**
   * @param consentLevel the consent level to preview, or none for the saved one
   * @return the payload, or 204 if at that level no analytics would be sent
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/preview")
  public Response getAnalyticsPreview(@QueryParam("consentLevel") Integer consentLevel, @Context HttpServletRequest request)
    throws InsufficientUserPrivilegeException, ConfigurationLoadFailedException {
    privilegeChecker.checkSysAdmin(request);
    Optional<AnalyticsProvider.ConfigAnalyticsPayload> payload = analyticsProvider.getAnalyticsPayload(consentLevel);
    if (payload.isEmpty()) {
      return Response.noContent().cacheControl(CC_NO_CACHE).build();
    }
    return Response.ok(JSONUtil.asJson(payload.get())).cacheControl(CC_NO_CACHE).build();
  }
}
