// Stand-in for the Atlassian host API (SAL), not the real one.
package com.atlassian.sal.api;

/** How a URL is to be given. */
public enum UrlMode {
    ABSOLUTE, CANONICAL, RELATIVE, RELATIVE_CANONICAL, AUTO
}
