/*
 * Exposes a PUT endpoint that takes an input string and an ordered list of pattern/id pairs, and
 * reports the id of the first pair whose pattern matches the input. The request passes the
 * configured read privilege and web sudo checks. The JSON body is then parsed and the input
 * checked, and selectIdByName does the matching with a bounded regex timeout. A match, no match,
 * an empty input or a pattern error is returned as a 200 with a RegexMatchTestResult; a blank body
 * gets 400 and a null request 403.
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

import java.util.List;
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

/**
 * Component with a REST endpoint to test regex name id mapping
 */
@SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
@Component
@Path("/regexnameid")
public class RegexNameIdTestRestResource<C extends Configuration> {
    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;
    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);
    private static final Logger logger = LoggerFactory.getLogger(RegexNameIdTestRestResource.class);
    private static final int REGEX_TIMEOUT = 2000; // default timeout for bound regex (in milliseconds)
    /**
     * Used for both the id and the list index when nothing matched, since -1 can never be a list
     * position.
     */
    private static final int NO_MATCHED_ID = -1;

    @Autowired
    public RegexNameIdTestRestResource(ConfigurationService<C> configurationService,
                                       PrivilegeChecker privilegeChecker) {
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
    @Path("/checknameid/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response check(@Nullable String testDataString, @Nullable @Context HttpServletRequest request, @Nullable @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        // get the user profile or throw a privilege exception if the user lacks the required privilege
        UserProfile userProfile = this.privilegeChecker.checkPrivileges(request, this.configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));

        // A null response means no redirect, so a missing web sudo session surfaces only as a
        // WebSudoRequiredException.
        this.privilegeChecker.requireWebSudo(this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);

        if (testDataString == null || testDataString.trim().isEmpty()) {
            logger.warn("Test data must not be null or empty");
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(CC_NO_CACHE).build();
        }

        RegexNameIdTestData testData = JSONUtil.fromJson(testDataString, RegexNameIdTestData.class);
        if (request == null) {
            logger.warn("Request must not be null");
            return Response.status(Response.Status.FORBIDDEN).cacheControl(CC_NO_CACHE).build();
        }

        // With this check, a blank input ends with a 200 result before the loop: input " " gives
        // matched=false, "Input is empty", id and index -1.
        if (testData.input == null || testData.input.trim().isEmpty()) {
            logger.warn("Input string must not be null or empty");
            return Response.ok(new RegexMatchTestResult(false, "Input is empty", NO_MATCHED_ID, NO_MATCHED_ID)).cacheControl(CC_NO_CACHE).build();
        }

        // loop over all name-id pairs and take the first matching regex
        RegexMatchTestResult response = this.selectIdByName(testData.input, testData.nameId, REGEX_TIMEOUT);
        logger.debug("Checking regex: {}, {}", response.matched, response.message);
        return Response.ok(response).cacheControl(CC_NO_CACHE).build();
    }

    /**
     * Tries each pair's name as a pattern against input, in list order, with the given timeout,
     * and stops at the first match. A pattern that fails to compile or times out does not end the
     * loop: its message is recorded and later pairs are still tried. A later match therefore
     * replaces the error, and a later failure replaces an earlier message. Other exceptions from
     * BoundedRegex are not caught here.
     */
    public RegexMatchTestResult selectIdByName(String input, List<RegexNameId> nameIdList, long timeout) {
        if (input == null || input.trim().isEmpty()) {
            logger.warn("Input string must not be null or empty");
            return new RegexMatchTestResult(false, "Input is empty", NO_MATCHED_ID, NO_MATCHED_ID);
        }
        // Both start at the sentinel, so an empty list, or a list with no match, returns -1 for
        // each.
        int id        = NO_MATCHED_ID;
        int arrayIndex    = NO_MATCHED_ID;
        // Counts every entry, including failed ones, so arrayIndex is the position in nameIdList.
        int i = 0;
        boolean matched = false;
        String message = "No Match";
        for (RegexNameId current : nameIdList) {
            try {
                if (BoundedRegex.matches(current.name, input, timeout)) {
                    matched = true;
                    message = "Match with Id: " + current.id;
                    id = current.id;
                    // Example: with pairs ("foo.*", 3), ("bar", 9) and input "bar", if the first
                    // does not match, the second gives matched=true, "Match with Id: 9", id 9,
                    // arrayIndex 1.
                    arrayIndex = i;
                    break;
                }
            } catch (PatternSyntaxException | TimeoutExceededException e) {
                message = "Pattern Syntax Error:" + e.getMessage();
                // Here id and arrayIndex still hold the sentinel, because a match always breaks
                // out first; only the message changes.
                id = NO_MATCHED_ID;
                arrayIndex = NO_MATCHED_ID;
            }
            i++;
        }
        logger.debug("Regex result: {}, {}", matched, message);
        return new RegexMatchTestResult(matched, message, id, arrayIndex);
    }
}
