// Stand-in for the Atlassian host API: Crowd's UserAlreadyExistsException.
package com.atlassian.crowd.exception;

/** Thrown when the directory has a user of the name already. */
public class UserAlreadyExistsException extends CrowdException {

    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
