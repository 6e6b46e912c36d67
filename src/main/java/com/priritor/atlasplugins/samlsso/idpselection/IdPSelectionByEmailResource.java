/*
 * Serves an anonymous GET endpoint that takes an email address from the path and cuts it down to
 * its domain part. It asks IdpByEmailDomainSelector for a matching identity provider id and
 * returns that id as JSON inside an IdpResult.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.Utils;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@AnonymousAllowed
@UnrestrictedAccess
@Path("/idpByEmail")
public class IdPSelectionByEmailResource {

    private final IdpByEmailDomainSelector idpByEmailDomainSelector;

    @Inject
    public IdPSelectionByEmailResource(IdpByEmailDomainSelector idpByEmailDomainSelector) {
        this.idpByEmailDomainSelector = idpByEmailDomainSelector;
    }

    @Path("/{emailaddress}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIdP(@PathParam("emailaddress") String emailaddress) throws JsonProcessingException {

        // A blank address returns id 0 at once, the same value the selector gives when no domain
        // rule matches, so callers see one "no match" value.
        if (emailaddress == null || emailaddress.trim().isEmpty()) {
            return Response.ok().entity(Utils.asJson(new IdpResult(0))).build();
        }
        final String emailDomain = Utils.getDomainPartFromEmailAddress(emailaddress);
        return Response.ok()
                .entity(Utils.asJson(new IdpResult(idpByEmailDomainSelector.selectIdpByEmailDomain(emailDomain))))
                .build();
    }

    /**
     * Holds the chosen id for JSON output through its getter; 0 means no provider was selected.
     */
    public static class IdpResult {
        private final int idpId;

        public IdpResult(int idpId) {
            this.idpId = idpId;
        }

        public int getIdpId() {
            return idpId;
        }
    }

}
