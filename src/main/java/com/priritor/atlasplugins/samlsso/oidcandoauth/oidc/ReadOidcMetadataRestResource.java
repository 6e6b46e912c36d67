/*
 * Serves an admin-only POST endpoint that takes a JSON body naming an OpenID Connect discovery URL
 * under "wellKnownUrl", fetches that URL with an HTTP GET and returns the fetched metadata as
 * JSON. The privilege check runs first, then the body is validated, then the outbound fetch
 * happens. Every failure path answers 400 with an ErrorResponse. Every response, success or
 * failure, is marked no-cache. On success the metadata map is returned with its
 * "userinfo_endpoint" entry rewritten into a single-element list.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.servlet.ErrorResponse;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.Elvis;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Path("/readOidcMetadata")
@Component
public class ReadOidcMetadataRestResource {

    private final PrivilegeChecker privilegeChecker;

    private final HTTPWrapper httpWrapper = new HTTPWrapper();

    @Inject
    public ReadOidcMetadataRestResource(SAMLWrapper samlWrapper, PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ReadOnlyAccessAllowed
    public Response readMetadataFromURL(String fetchingInfoString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {

        // Runs before the body is parsed, so a caller who is not a system administrator gets
        // InsufficientUserPrivilegeException and no outbound request is made.
        this.privilegeChecker.checkSysAdmin(request);
        Map<String, String> postBody = JSONUtil.deserializeMap(fetchingInfoString, String.class, String.class);

        // Catches a body that deserializes to an empty object. A non-empty body without the
        // "wellKnownUrl" key is rejected by the next check instead.
        if (postBody.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Utils.asJson(new ErrorResponse("No body in request to backend")))
                    .cacheControl(Utils.ccNoCache).build();
        }
        if (!postBody.containsKey("wellKnownUrl")) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Utils.asJson(new ErrorResponse("No wellknownUrl in request to backend")))
                    .cacheControl(Utils.ccNoCache).build();
        }

        String wellKnownUrl = postBody.get("wellKnownUrl");
        ResponseWrapper result = httpWrapper.get(wellKnownUrl);
        // Any fetch that ResponseWrapper does not count as a success is reported as 400 with a
        // fixed message, not with the upstream status.
        if (!result.isSuccess()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Utils.asJson(new ErrorResponse("Could not fetch metadata from url")))
                    .cacheControl(Utils.ccNoCache).build();
        }
        // asMap treats the fetched body as a JSON object, which is the shape a discovery document
        // has.
        MapStructuredData metadata = result.getBodyAsStructuredData().asMap();
        // wrap the userinfo endpoint into a single-element list
        StructuredData userInfo = metadata.get("userinfo_endpoint");
        // Replaces the original entry, so a value "U" is returned to the client as ["U"].
        metadata.put("userinfo_endpoint", Collections.singletonList(userInfo));

        return Response.ok().entity(Utils.asJson(Elvis.ifNull(metadata, StructuredData.create()))).cacheControl(Utils.ccNoCache).build();

    }
}
