/*
 * Builds the identity-provider selection buttons for the login page through an anonymous POST
 * endpoint. Each running IdP configuration marked for display becomes an IdpButton. Its label is
 * the button text, or the IdP name when that text is empty. Its link is the absolute SSO URL with
 * the IdP id and, where derivable, a redirect target taken from the page URL the browser reports
 * in the body. The buttons are rendered into the configured template and returned with the
 * hideLoginForm and isNossoEnabled flags. When no IdP qualifies, only a "noButtonsToDisplay"
 * marker is returned.
 */
package com.priritor.atlasplugins.samlsso.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.MapUtil;
import de.priritor.commons.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import okhttp3.HttpUrl;

import org.springframework.stereotype.Component;

@Component
@Path("/idpSelectionButtons")
@AnonymousAllowed
@UnrestrictedAccess
public class IdpButtonsOnLoginPageRestResource {

    private final SamlSsoService samlSsoService;
    private final TemplateRenderer templateRenderer;

    @Inject
    public IdpButtonsOnLoginPageRestResource(SamlSsoService samlSsoService, TemplateRenderer templateRenderer) {
        this.samlSsoService = samlSsoService;
        this.templateRenderer = templateRenderer;
    }

    @SuppressWarnings({"UnusedParameters", "unused"})
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIdpButtonTemplate(@Context HttpServletRequest request, String postBody) throws JsonProcessingException {
        // Expected keys are "currentUrlPath" and "currentUrlParameters". Missing keys yield null,
        // which makes getDestination return null, so no redirectTo parameter is added.
        Map<String, String> body = JSONUtil.deserializeMap(postBody, String.class, String.class);

        List<IdpButton> labels = samlSsoService.getRunningConfiguration().getRunningIdPConfigurations()
                .stream()
                .filter(CommonRunningIdpConfiguration::shouldDisplayIdpButtonOnLoginPage)
                .map(idp -> {
                    String destination = getDestination(body.get("currentUrlPath"), body.get("currentUrlParameters"));
                    // requireNonNull throws if the configured absolute SSO URL cannot be parsed.
                    // addQueryParameter percent-encodes the values, so a destination containing
                    // "?" or "&" stays one parameter.
                    HttpUrl.Builder builder = Objects.requireNonNull(HttpUrl.parse(samlSsoService.getAbsoluteSsoURL())).newBuilder()
                            .addQueryParameter("idp", idp.getId() + "");
                    if (destination != null) {
                        builder.addQueryParameter("redirectTo", destination);
                    }
                    String ssoUrl = builder.build().toString();
                    if (!StringUtil.isNullOrEmpty(idp.getIdpButtonText())) {
                        return new IdpButton(idp.getIdpButtonText(), ssoUrl);
                    } else {
                        return new IdpButton(idp.getName(), ssoUrl);
                    }
                }).collect(Collectors.toList());

        // No IdP qualified, so the template is not rendered and the client gets only this flag.
        if (labels.isEmpty()) {
            return Response.ok(Utils.asJson(MapUtil.of("noButtonsToDisplay", true))).cacheControl(Utils.ccNoCache).build();
        }
        String idpButtonsPageTemplate = samlSsoService.getRunningConfiguration().getIdpButtonsPageTemplate();
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("hiMom", "Hi Mom!!");
        ctx.put("idps", labels);
        // The template reads the "idps" list; each entry exposes name and ssoUrl through its
        // getters.
        String result = templateRenderer.renderFragment(idpButtonsPageTemplate, ctx);
        // The rendered fragment is HTML-unescaped before being embedded in the JSON answer.
        result = Utils.unescapeHTML(result);

        return Response.ok(Utils.asJson(MapUtil.of(
                        "hideLoginForm", samlSsoService.getRunningConfiguration().hideLoginForm(),
                        "idpButtonsPageTemplate", result,
                "isNossoEnabled", samlSsoService.getRunningConfiguration().isNossoEnabled()
        )))
                .cacheControl(Utils.ccNoCache)
                .build();
    }

    @Nullable
    private static String getDestination(@Nullable String currentUrl, @Nullable String searchParams) {
        if (currentUrl == null || searchParams == null) {
            return null;
        }
        // The host only makes the string parseable, since only the path and query are read. The
        // path and query are joined directly, so the query string must carry its own leading "?".
        HttpUrl url = HttpUrl.parse("http://example.com" + currentUrl + searchParams);
        if (url == null) {
            return null;
        }
        String destination = null;
        String currentUrlPath = url.encodedPath();
        // For "/jira/servicedesk/customer/portal/1" with "?destination=portal/2", the path splits
        // into "/jira/" and "/portal/1". That gives "/jira/servicedesk/customer" plus "/" plus
        // "portal/2", which is "/jira/servicedesk/customer/portal/2".
        if (currentUrlPath.contains("/servicedesk/customer")) {
            String currentDestination = url.queryParameter("destination");
            String[] splitted = currentUrlPath.split("servicedesk/customer");
            String strippedPath = splitted[0] + "servicedesk/customer";
            if (currentDestination != null) {
                // A slash is added only when neither side already supplies one, so the two parts
                // never join with "//" or with no slash at all.
                String separator = (currentDestination.startsWith("/") || strippedPath.endsWith("/")) ? "" : "/";
                destination = strippedPath + separator + currentDestination;
            }
        } else {
            // Outside the service desk, the decoded "os_destination" parameter is used as is, or
            // null when it is absent.
            destination = url.queryParameter("os_destination");
        }
        return destination;
    }

    @SuppressWarnings("unused")
    public static class IdpButton {
        private final String name;
        private final String ssoUrl;

        @JsonCreator
        IdpButton(@JsonProperty("name") String name, @JsonProperty("ssoUrl") String ssoUrl) {
            this.name = name;
            this.ssoUrl = ssoUrl;
        }

        public String getName() {
            return name;
        }

        public String getSsoUrl() {
            return ssoUrl;
        }
    }

}
