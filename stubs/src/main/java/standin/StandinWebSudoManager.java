// Stand-in for the Atlassian host API: SAL WebSudoManager of the stand-in host.
package standin;

import com.atlassian.sal.api.websudo.WebSudoManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * SAL {@link WebSudoManager} of the stand-in host. A request authenticated by HTTP basic auth may execute (its
 * password was just given); a request of a session user may execute when the session holds the attribute
 * {@value #SESSION_WEBSUDO} (any value; the login sets it); other requests may not. Protection redirects (302) to
 * {@code /login.jsp?os_destination=<the request's path and query>}.
 */
public class StandinWebSudoManager implements WebSudoManager {

    /** The session attribute that makes a session user's requests web sudo; set it at the login. */
    public static final String SESSION_WEBSUDO = "standin.websudo";

    private final StandinUserManager userManager;

    public StandinWebSudoManager(StandinUserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public boolean canExecuteRequest(HttpServletRequest request) {
        StandinUserManager.Authentication authentication = userManager.authenticate(request);
        if (authentication == null) {
            return false;
        }
        if (authentication.basicAuth()) {
            return true;
        }
        HttpSession session = request.getSession(false);
        return session != null && session.getAttribute(SESSION_WEBSUDO) != null;
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        String destination = request.getRequestURI().substring(contextPath.length())
                + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        try {
            response.sendRedirect(contextPath + "/login.jsp?os_destination="
                    + URLEncoder.encode(destination, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
