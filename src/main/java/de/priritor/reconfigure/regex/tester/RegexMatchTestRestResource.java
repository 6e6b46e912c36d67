package de.priritor.reconfigure.regex.tester;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationService;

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

/**
 * Component with a REST endpoint to test regex matches
 */
@SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
@Component
@Path("/regexmatch")
public class RegexMatchTestRestResource<C extends Configuration> {
    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;
    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);
    private static final Logger logger = LoggerFactory.getLogger(RegexMatchTestRestResource.class);
    private static final int REGEX_TIMEOUT = 2000; // default timeout for bound regex (in milliseconds)

    @Autowired
    public RegexMatchTestRestResource(ConfigurationService<C> configurationService, PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
    }

    /**
     * This is the REST endpoint for the internal UI elements. It requires the privilege configured for read access to
     * the given UI path.
     *
     * @param testDataString - the data to test
     * @param request  The HttpServletRequest
     * @param uiPath The UI path the required privilege is looked up for
     * @return - HttpStatus OK if the test was invocable or Status BAD_REQUEST otherwise
     * @throws InsufficientUserPrivilegeException
     */
    @PUT
    @Path("/checkmatch/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response check(@Nullable String testDataString, @Nullable @Context HttpServletRequest request, @Nullable @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        // get the user profile or throw a privilege exception if the user lacks the required privilege
        UserProfile userProfile = this.privilegeChecker.checkPrivileges(request, this.configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));

        // As in the other testers, web sudo is checked after the privilege check. A null response
        // raises the exception without a redirect.
        this.privilegeChecker.requireWebSudo(this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);

        if (testDataString == null || testDataString.trim().isEmpty()) {
            logger.warn("Test data must not be null or empty");
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(CC_NO_CACHE).build();
        }

        RegexMatchTestData testData = JSONUtil.fromJson(testDataString, RegexMatchTestData.class);
        // Without input nothing is tested, and the plain No Match response follows.
        if (testData.getInput() != null) {
            final String value;
            // Unless the query string is included, only the part before the first '?' is matched.
            // For example, "/a/b?x=1" is tested as "/a/b".
            if (testData.isIncludeQueryString()) {
                value = testData.getInput();
            } else {
                value = testData.getInput().split("\\?")[0];
            }
            // The index is zero-based in the result but shown one-based in the message. For
            // example, if the third regex matches, the result holds index 2 and the message says
            // "Match with Regex 3".
            int index = 0;
            for (String regex : testData.getInputList()) {
                try {
                    // The first matching regex wins, and each match is bounded by REGEX_TIMEOUT
                    // milliseconds.
                    if (BoundedRegex.matches(regex, value, REGEX_TIMEOUT)) {
                        logger.debug("Match with Regex {}", index + 1);
                        return Response.ok(new RegexMatchTestResult(true, "Match with Regex " + (index + 1), index, index)).cacheControl(CC_NO_CACHE).build();
                    }
                } catch (Exception e) {
                    // Any failing pattern ends the test at its position with status 200 and
                    // matched false. Later regexes are not tried.
                    logger.debug("Regex is invalid", e);
                    return Response.ok(new RegexMatchTestResult(false, "Regex is invalid: " + e.getMessage(), index, index)).cacheControl(CC_NO_CACHE).build();
                }
                index++;
            }
        }

        // This is also reached for an empty regex list. A value of -1 means no regex matched.
        return Response.ok(new RegexMatchTestResult(false, "No Match", -1, -1)).cacheControl(CC_NO_CACHE).build();
    }

}
