// Stand-in for the Atlassian host API: Crowd's OperationFailedException.
package com.atlassian.crowd.exception;

/** Thrown when the operation could not be done. */
public class OperationFailedException extends CrowdException {

    public OperationFailedException(String message) {
        super(message);
    }
}
