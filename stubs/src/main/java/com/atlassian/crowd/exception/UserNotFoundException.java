// Stand-in for the Atlassian host API: Crowd's UserNotFoundException.
package com.atlassian.crowd.exception;

/** Thrown when the directory has no user of the name. */
public class UserNotFoundException extends CrowdException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
