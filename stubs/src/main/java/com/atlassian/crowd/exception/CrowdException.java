// Stand-in for the Atlassian host API: Crowd's CrowdException.
package com.atlassian.crowd.exception;

/** The base of the checked exceptions of Crowd's directory operations. */
public class CrowdException extends Exception {

    public CrowdException(String message) {
        super(message);
    }
}
