/*
 * Serves a PUT endpoint that tests a single name/value pair, sent as JSON, against an ordered list
 * of name/regex/id rules and reports the first rule that matches. check first enforces read
 * privilege and web sudo for the given uiPath through PrivilegeChecker and ConfigurationService.
 * It then parses the body, trims and lowercases the name, and passes a one-entry map and the rule
 * list to selectIdpByRequestHeader. That method walks the rules in order, compares names without
 * regard to case, and runs each regex against the value under a time bound.
 */
package de.priritor.reconfigure.regex.tester;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/regexnamevalueid")
public class RegexNameValueIdRestResource<C extends Configuration> {
    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;

    /**
     * Every response from check carries this no-cache header, so a test result is not reused from
     * a cache.
     */
    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);
    private static final Logger logger = LoggerFactory.getLogger(RegexNameValueIdRestResource.class);
    /**
     * Bound passed to BoundedRegex.matches on each evaluation. A run that exceeds it throws
     * TimeoutExceededException, which is handled like a syntax error.
     */
    private static final int REGEX_TIMEOUT = 2000;
    /**
     * Sentinel for both id and arrayIndex when no rule matched or the last attempt failed.
     */
    private static final int NO_MATCHED_ID = -1;

    @Autowired
    public RegexNameValueIdRestResource(ConfigurationService<C> configurationService,
                                        PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
    }

    /**
     * Privileges are checked before the body is inspected, so a caller without rights gets the
     * exception whatever the body is. A null or blank body then gets 400, a null request gets 403,
     * and anything else gets 200 with the result.
     */
    @PUT
    @Path("/checknamevalueid/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response check(@Nullable String testDataString, @Nullable @Context HttpServletRequest request,
                          @Nullable @PathParam(value = "uiPath") String uiPath)
        throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        // The required privilege depends on uiPath. The returned profile feeds the web-sudo
        // decision below.
        UserProfile userProfile =
            privilegeChecker.checkPrivileges(request,
                                             configurationService.getRequiredPrivilege(
                                                 privilegeChecker.getPrivilegeFactory(),
                                                 PrivilegeChecker.AccessMode.READ, uiPath));
        privilegeChecker.requireWebSudo(
            configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
            request, null);

        if (testDataString != null && !testDataString.trim().isEmpty()) {
            // A blank body is rejected with 400 before this check runs, so a null request only
            // yields 403 when there is test data.
            if (request == null) {
                logger.warn("Request must not be null");
                return Response.status(Response.Status.FORBIDDEN).cacheControl(CC_NO_CACHE).build();
            }
            RegexNameValueIdTestData testData = JSONUtil.fromJson(testDataString, RegexNameValueIdTestData.class);
            if (testData.name != null) {
                // Normalised the same way the rule names are, so " X-Dept " and "x-dept" both
                // become "x-dept". A null name stays null, and since only non-null rule names are
                // looked up, the result is then No Match.
                testData.name = testData.name.trim().toLowerCase();
            }
            RegexMatchTestResult response =
                selectIdpByRequestHeader(Collections.singletonMap(testData.name, testData.value), testData.lines);
            logger.debug("Checking regex: {}, {}", response.matched, response.message);
            return Response.ok(response).cacheControl(CC_NO_CACHE).build();
        } else {
            logger.warn("Test data must not be null or empty");
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(CC_NO_CACHE).build();
        }

    }

    /**
     * Returns on the first match. Keys in headers must already be trimmed and lowercase, because
     * only the rule name is normalised before the lookup. Callers other than check must meet that
     * too.
     */
    public RegexMatchTestResult selectIdpByRequestHeader(Map<String, String> headers,
                                                         List<RegexNameValueId> headerValueIdpIds) {


        int id = NO_MATCHED_ID;
        int arrayIndex = NO_MATCHED_ID;
        boolean matched = false;
        String message = "No Match";
        int i = 0;
        // i advances for every rule, including skipped ones, so arrayIndex is the position in the
        // list. For rules [no name, matching rule], arrayIndex is 1.
        for (RegexNameValueId current : headerValueIdpIds) {
            if (current.name != null && !current.name.trim().isEmpty() &&
                headers.containsKey(current.name.trim().toLowerCase())) {
                String headerValue = headers.get(current.name.trim().toLowerCase());
                // A missing value or regex is treated as the empty string instead of failing.
                if (headerValue == null) {
                    headerValue = "";
                }
                String currentRegex = current.value;
                if (currentRegex == null) {
                    currentRegex = "";
                }
                try {
                    if (BoundedRegex.matches(currentRegex, headerValue, REGEX_TIMEOUT)) {
                        id = current.id;
                        matched = true;
                        message = "Match with Id: " + current.id;
                        arrayIndex = i;
                        logger.debug("Regex result: {}, {}", true, message);
                        // Returns immediately, so later rules are never evaluated even if they
                        // would match.
                        return new RegexMatchTestResult(true, message, id, arrayIndex);
                    } // else Continue
                } catch (PatternSyntaxException | TimeoutExceededException e) {
                    // The same message is used for timeouts. The loop continues: a later match
                    // still wins, and otherwise this error message remains in the final no-match
                    // result.
                    message = "Pattern Syntax Error:" + e.getMessage();
                    id = NO_MATCHED_ID;
                    arrayIndex = NO_MATCHED_ID;
                }
            }

            i++;
        }
        // Only reached when no rule matched, so matched is always false here.
        logger.debug("Regex result: {}, {}", matched, message);
        return new RegexMatchTestResult(matched, message, id, arrayIndex);
    }

}
