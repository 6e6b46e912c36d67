/*
 * Checks PrivilegeChecker inside a host started once for the class, whose context supplies the
 * checker and the user store. The user comes either from a Basic Authorization header or from a
 * session attribute, and is then tested against predicates from PrivilegeFactory. A refusal throws
 * InsufficientUserPrivilegeException, which its mapper turns into 403. requireWebSudo demands a
 * confirmed password from session users and throws WebSudoRequiredException, which maps to 401.
 * The static host and checker are set in start and released in stop, so every test depends on that
 * order.
 */
package de.priritor.reconfigure.privilege;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.InsufficientUserPrivilegeExceptionMapper;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.WebSudoRequiredExceptionMapper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandinUserManager;
import standin.StandinUsers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrivilegeCheckerTest {

    private static Host host;
    private static PrivilegeChecker privilegeChecker;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start("jira", 0);
        // jdoe is added with password "secret" and the further arguments, and isInGroup below
        // relies on "team" being among them.
        host.getContext().getBean(StandinUsers.class).addUser("jdoe", "secret", "jira-users", "team");
        privilegeChecker = (PrivilegeChecker) host.getContext().getBean("privilegeChecker");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * The header value is "Basic " followed by the Base64 of user:password in UTF-8, the standard
     * HTTP Basic form.
     */
    private static HttpServletRequest basicAuth(String user, String password) {
        String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return request(Map.of("Authorization", "Basic " + credentials), null);
    }

    /**
     * The session proxy answers getAttribute from the map and null for everything else; a null map
     * means getSession returns null, that is, no session. The request answers getHeader from its
     * map and returns null for all other methods.
     */
    private static HttpServletRequest request(Map<String, String> headers, Map<String, Object> session) {
        HttpSession httpSession = session == null ? null : (HttpSession) Proxy.newProxyInstance(PrivilegeCheckerTest.class.getClassLoader(),
                new Class<?>[]{HttpSession.class}, (proxy, method, args) -> "getAttribute".equals(method.getName()) ? session.get((String) args[0]) : null);
        return (HttpServletRequest) Proxy.newProxyInstance(PrivilegeCheckerTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeader": return headers.get((String) args[0]);
                        case "getSession": return httpSession;
                        default: return null;
                    }
                });
    }

    @Test
    void privilegesFollowTheUsersRolesGroupsAndKeys() throws Exception {
        PrivilegeChecker.PrivilegeFactory privileges = privilegeChecker.getPrivilegeFactory();
        HttpServletRequest admin = basicAuth("admin", "admin");
        HttpServletRequest jdoe = basicAuth("jdoe", "secret");

        // admin passes isSysadmin, and the returned user carries the username.
        assertEquals("admin", privilegeChecker.checkPrivileges(admin, privileges.isSysadmin()).getUsername());
        assertDoesNotThrow(() -> privilegeChecker.checkUser(jdoe));
        // isInGroup passes when the user belongs to any listed group; jdoe is in "team" though not
        // in "other".
        assertDoesNotThrow(() -> privilegeChecker.checkPrivileges(jdoe, privileges.isInGroup(List.of("other", "team"))));
        // admin is not in "team", so the same kind of check is refused.
        assertThrows(InsufficientUserPrivilegeException.class, () -> privilegeChecker.checkPrivileges(admin, privileges.isInGroup(List.of("team"))));
        // The key is read from the user resolved by the checker, so hasUserKey is tested against
        // the real value.
        String jdoeKey = privilegeChecker.checkPrivileges(jdoe, privileges.isUser()).getUserKey().getStringValue();
        assertDoesNotThrow(() -> privilegeChecker.checkPrivileges(jdoe, privileges.hasUserKey(List.of(jdoeKey))));
        assertThrows(InsufficientUserPrivilegeException.class, () -> privilegeChecker.checkPrivileges(jdoe, privileges.deny()));
        // The anonymous predicate accepts a null user.
        assertTrue(privileges.isAnonymous().test(null));

        InsufficientUserPrivilegeException notAdmin = assertThrows(InsufficientUserPrivilegeException.class, () -> privilegeChecker.checkAdmin(jdoe));
        Response forbidden = new InsufficientUserPrivilegeExceptionMapper().toResponse(notAdmin);
        assertEquals(403, forbidden.getStatus());
        // The 403 body names the refused user.
        assertTrue(forbidden.getEntity().toString().contains("jdoe"), forbidden.getEntity().toString());
        // A wrong password must not resolve to jdoe.
        assertThrows(InsufficientUserPrivilegeException.class, () -> privilegeChecker.checkUser(basicAuth("jdoe", "wrong")));
        // No header and no session means no user, so even the sysadmin check refuses.
        assertThrows(InsufficientUserPrivilegeException.class, () -> privilegeChecker.checkSysAdmin(request(Map.of(), null)));
    }

    @Test
    void webSudoIsRequiredOfSessionsThatDidNotConfirmThePassword() {
        // The user is known only through the session attribute under SESSION_USER.
        HttpServletRequest sessionUser = request(Map.of(), Map.of(StandinUserManager.SESSION_USER, "jdoe"));

        // With its first argument true, a session user without a confirmed password is refused,
        // and the mapper answers 401.
        WebSudoRequiredException required = assertThrows(WebSudoRequiredException.class, () -> privilegeChecker.requireWebSudo(true, sessionUser, null));
        assertEquals(401, new WebSudoRequiredExceptionMapper().toResponse(required).getStatus());
        // With its first argument false, the requirement is skipped.
        assertDoesNotThrow(() -> privilegeChecker.requireWebSudo(false, sessionUser, null));
        // Basic authentication sends the password with the request, so the requirement is met.
        assertDoesNotThrow(() -> privilegeChecker.requireWebSudo(true, basicAuth("admin", "admin"), null));
    }
}
