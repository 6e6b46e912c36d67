// Stand-in for the Atlassian host API: Jira's authentication context of the stand-in host.
package standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.seraph.config.SecurityConfigFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The user of the current request, as the Seraph stand-in holds it. As a filter of the Jira stand-in (before the
 * plug-in's filters) it keeps each request for its thread, as Jira's own login filter does.
 */
public class StandinJiraAuthenticationContext implements JiraAuthenticationContext, Filter {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    @Override
    public boolean isLoggedInUser() {
        HttpServletRequest request = REQUEST.get();
        return request != null && SecurityConfigFactory.getInstance().getAuthenticator().getUser(request, null) != null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        REQUEST.set((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            REQUEST.remove();
        }
    }
}
