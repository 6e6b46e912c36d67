// Stand-in for the Atlassian host API: Crowd's GroupNotFoundException.
package com.atlassian.crowd.exception;

/** Thrown when the directory has no group of the name. */
public class GroupNotFoundException extends CrowdException {

    public GroupNotFoundException(String message) {
        super(message);
    }
}
