// Stand-in for the Atlassian host API: SAL WebSudoManager, not the real one.
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Web sudo: administrative requests need a password confirmed recently. */
public interface WebSudoManager {

    /** Whether the request may execute without the user confirming their password again. */
    boolean canExecuteRequest(HttpServletRequest request);

    /** Sends the user to the page where they confirm their password, and back to the request afterwards. */
    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);
}
